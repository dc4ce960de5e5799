/*
 * Builds a plink serial session command in which every line setting travels in one -sercfg
 * argument, so unlike the stty-based launchers no separate line-configuration step runs first.
 * Each setting enum is mapped to the single letter that plink expects.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.CommandSupport;
import io.miraria.ext.proc.serial.f;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@JsonTypeName("putty")
public final class Putty extends d {


    public final void checkAvailable(f config, ShellControl pc) {
        CommandSupport.isInPathOrThrow(pc, "plink", "PuTTY plink",
            null);
    }

    public final CommandControl toCommand(f config, ShellControl pc) {
        // These switch expressions have no default branch, so a new flow-control or parity
        // constant must be given a letter here before the code compiles.
        var flowArg = switch (config.getFlowControlWindow()) {
            case NONE -> "N";
            case XON_XOFF -> "X";
            case RTS_CTS -> "R";
            case DSR_DTR -> "D";
        };
        var parityArg = switch (config.getParity()) {
            case NONE -> "n";
            case ODD -> "o";
            case EVEN -> "e";
            case MARK -> "m";
            case SPACE -> "s";
        };
        // For example, 9600 baud, 8 data bits, no parity, 1 stop bit and no flow control give
        // 9600,8,n,1,N.
        var serialConfig =
                config.getBaudRate() + "," + config.getDataBits() + "," + parityArg + "," + config.getStopBits() + "," + flowArg;

        var command = CommandBuilder.of()
                .add(
                        "plink",
                        "-serial")
                .add(pc2 -> "\"" + config.getFormattedSerialPort(pc2) + "\"")
                .add(
                        "-sercfg",
                        serialConfig);
        // The command runs under whatever elevation the inherited elevationFunction decides for
        // this config, keyed by "putty".
        return pc.command(command).elevated(elevationFunction(config, "putty"));
    }
}
