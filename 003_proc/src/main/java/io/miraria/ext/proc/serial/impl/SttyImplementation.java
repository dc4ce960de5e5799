/*
 * Shared base for launchers that first configure the port with stty and then start a terminal
 * program on it. toCommand maps the store's settings to stty flags and appends the subclass's
 * launch command. The whole line runs as one command that is elevated when the port is not
 * accessible.
 */
package io.miraria.ext.proc.serial.impl;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.SerialStore;
import io.miraria.ext.proc.serial.UnsupportedSerialOptionException;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public abstract class SttyImplementation extends SerialImplementation {

    @Override
    public void checkAvailable(SerialStore store, ShellControl shellControl) {
        // Subclasses call this through super and then add their own program's check.
        CommandSupport.isInPathOrThrow(shellControl, "stty", "STTY", null);
    }

    @Override
    public CommandControl toCommand(SerialStore store, ShellControl shellControl) {
        var flowControlArg =
                switch (store.getFlowControlWindow()) {
                    // None explicitly clears both software and hardware flow control.
                    case NONE -> "-ixon -ixoff -crtscts";
                    case XON_XOFF -> "ixon ixoff";
                    case RTS_CTS -> "crtscts";
                    // DSR/DTR flow control fails with UnsupportedSerialOptionException before any
                    // command is built.
                    case DSR_DTR -> throw new UnsupportedSerialOptionException("stty", "DSR/DTR");
                };
        var parityArg = switch (store.getParity()) {
            case NONE -> "-parenb";
            case ODD -> "parenb parodd -parmrk";
            case EVEN -> "parenb -parodd -parmrk";
            case MARK -> "parenb parodd cmspar -parmrk";
            // Space parity is rejected the same way.
            case SPACE -> throw new UnsupportedSerialOptionException("stty", "space parity");
        };
        // Example: 8 data bits give cs8.
        var dataBitsArg = "cs" + store.getDataBits();
        var stopBitsArg = store.getStopBits() == 1 ? "-cstopb" : "cstopb";
        // macOS and BSD stty take -f for the device; other systems get -F.
        var osArg = shellControl.getOsType() == OsType.MACOS || shellControl.getOsType() == OsType.BSD ? "-f" : "-F";

        var cmd = CommandBuilder.of()
                .add("stty", osArg)
                .add(control -> {
                    return "\"" + store.getFormattedSerialPort(control) + "\"";
                })
                .add(store.getBaudRate() + "")
                .add(dataBitsArg)
                .add(stopBitsArg)
                .add(flowControlArg)
                .add(parityArg);
        // The && makes the terminal program start only if stty exits successfully.
        cmd.add("&&").add(toLaunchCommand(store));
        // The elevation check is named stty and applies to the whole joined line, including the
        // launched program.
        return shellControl.command(cmd).elevated(elevationFunction(store, "stty"));
    }

    protected abstract CommandBuilder toLaunchCommand(SerialStore store);
}
