/*
 * Connects to a serial port through PuTTY's plink. All line settings are passed in one -sercfg
 * argument instead of running stty first, so only plink has to be present.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.serial.SerialStore;

import lombok.EqualsAndHashCode;

@JsonTypeName("putty")
@EqualsAndHashCode(callSuper = true)
public final class PuttyImplementation extends SerialImplementation {

    @Override
    public void checkAvailable(SerialStore store, ShellControl shellControl) {
        CommandSupport.isInPathOrThrow(shellControl, "plink", "PuTTY plink", null);
    }

    @Override
    public CommandControl toCommand(SerialStore store, ShellControl shellControl) {
        // Single-letter flow-control codes for -sercfg: N none, X XON/XOFF, R RTS/CTS, D DSR/DTR.
        var flowControlArg =
                switch (store.getFlowControlWindow()) {
                    case NONE -> "N";
                    case XON_XOFF -> "X";
                    case RTS_CTS -> "R";
                    case DSR_DTR -> "D";
                };
        var parityArg = switch (store.getParity()) {
            case NONE -> "n";
            case ODD -> "o";
            case EVEN -> "e";
            case MARK -> "m";
            case SPACE -> "s";
        };

        // Order is baud, data bits, parity, stop bits, flow control. Example: 9600 baud, 8 data
        // bits, no parity, 1 stop bit and no flow control give 9600,8,n,1,N.
        var arg = store.getBaudRate() + ","
                + store.getDataBits() + "," + parityArg + "," + store.getStopBits() + "," + flowControlArg;

        var cmd = CommandBuilder.of()
                .add("plink", "-serial")
                .add(control -> {
                    return "\"" + store.getFormattedSerialPort(control) + "\"";
                })
                .add("-sercfg", arg);

        // Elevation is requested only when the shared elevation function finds the port not
        // readable and writable.
        return shellControl.command(cmd).elevated(elevationFunction(store, "putty"));
    }
}
