/*
 * Builds the plink command that opens a serial session, with all line settings passed to plink in
 * one argument instead of through stty. checkAvailable and command building both use the same
 * installation lookup, so whichever plink is found during the check is the one that gets launched.
 * The generated script runs the line from b.d for the port first, then plink, and may be elevated.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.b;
import io.miraria.ext.proc.serial.f;

import java.util.Optional;

import lombok.EqualsAndHashCode;

@JsonTypeName("putty")
@EqualsAndHashCode(callSuper = true)
public final class Putty extends SerialConnectionType {

    @Override
    public String getName() {
        // The reported name is the executable, "plink", not the serialized type name "putty".
        return "plink";
    }

    @Override
    public void checkAvailable(f s, ShellControl shellControl) {
        // The lookup already searches the path, so this path check only runs when nothing was
        // found and serves to throw the standard not-found error.
        if (findPlinkInstallation(shellControl).isEmpty()) {
            CommandSupport.isInPathOrThrow(shellControl, "plink", "PuTTY plink", null);
        }
    }

    @Override
    public CommandControl toCommand(f s, ShellControl shellControl) {
        // Switch expressions over enums must cover every constant, so adding a flow control or
        // parity value breaks compilation here until it is mapped.
        var flowValue =
                switch (s.getFlowControlWindow()) {
                    case NONE -> "N";
                    case XON_XOFF -> "X";
                    case RTS_CTS -> "R";
                    case DSR_DTR -> "D";
                };
        var parityValue =
                switch (s.getParity()) {
                    case NONE -> "n";
                    case ODD -> "o";
                    case EVEN -> "e";
                    case MARK -> "m";
                    case SPACE -> "s";
                };
        // For example, 9600 baud, 8 data bits, no parity, 1 stop bit and no flow control give
        // "9600,8,n,1,N".
        var config = s.getBaudRate() + "," + s.getDataBits() + "," + parityValue + "," + s.getStopBits() + "," + flowValue;
        // The executable is resolved again when the command is built, and orElseThrow fails if no
        // plink is found, so checkAvailable should pass first.
        var command = CommandBuilder.of()
                .addFile(sc -> findPlinkInstallation(sc).orElseThrow())
                .add("-serial")
                .add(sc -> {
                    return "\"" + s.getFormattedSerialPort(sc) + "\"";
                })
                .add("-sercfg", config);
        return shellControl.command(ShellScript.lines(
                        b.d(shellControl, s.getSerialPort()).getValue(),
                        command.buildFull(shellControl)))
                .elevated(elevationFunction(s, "putty"));
    }

    /**
     * On Windows the default install folder under ProgramFiles is preferred, and the program
     * search is the fallback on every system.
     */
    private Optional<FilePath> findPlinkInstallation(ShellControl sc) {
        if (sc.getOsType() == OsType.WINDOWS) {
            var file = FilePath.of(sc.view().getEnvironmentVariableOrThrow("ProgramFiles"))
                    .join("PuTTY", "plink.exe");
            if (sc.view().fileExists(file)) {
                return Optional.of(file);
            }
        }
        return sc.view().findProgram("plink");
    }
}
