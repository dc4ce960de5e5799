/*
 * Shares the stty-then-launch flow. toCommand sets speed, data bits, stop bits, flow control and
 * parity on the device with stty, then chains the subclass's launch command with &&, so the
 * terminal program starts only if stty succeeds. Subclasses supply only toLaunchCommand and may
 * add their own availability checks on top of the stty one.
 */
package io.miraria.ext.proc.serial.impl;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.CommandSupport;
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.f;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public abstract class SttyBase extends d {
    public void checkAvailable(f config, ShellControl pc) {
        CommandSupport.isInPathOrThrow(pc, "stty", "STTY", null);
    }

    public CommandControl toCommand(f config, ShellControl pc) {
        var flowArg = switch (config.getFlowControlWindow()) {
            case NONE -> "-ixon -ixoff -crtscts";
            case XON_XOFF -> "ixon ixoff";
            case RTS_CTS -> "crtscts";
            // DSR/DTR flow control and space parity have no stty mapping here, so both throw
            // before any command is built.
            case DSR_DTR -> throw new io.miraria.ext.proc.serial.d("stty", "DSR/DTR");
        };
        var parityArg = switch (config.getParity()) {
            case NONE -> "-parenb";
            case ODD -> "parenb parodd -parmrk";
            case EVEN -> "parenb -parodd -parmrk";
            case MARK -> "parenb parodd cmspar -parmrk";
            case SPACE -> throw new io.miraria.ext.proc.serial.d("stty", "space parity");
        };
        var dataBitsArg = "cs" + config.getDataBits();
        // Any stop-bit count other than 1 selects cstopb, which tells stty to use two stop bits.
        var stopBitsArg = config.getStopBits() == 1 ? "-cstopb" : "cstopb";

        // On macOS and BSD, stty names the device with -f; on every other OS type it uses -F.
        var fileArg = pc.getOsType() != OsType.MACOS && pc.getOsType() != OsType.BSD ? "-F" : "-f";
        var command = CommandBuilder.of()
                .add("stty", fileArg)
                .add(pc2 -> "\"" + config.getFormattedSerialPort(pc2) + "\"")
                .add(config.getBaudRate() + "")
                .add(dataBitsArg)
                .add(stopBitsArg)
                .add(flowArg)
                .add(parityArg)
                .add("&&")
                .add(toLaunchCommand(config));
        return pc.command(command).elevated(elevationFunction(config, "stty"));
    }

    protected abstract CommandBuilder toLaunchCommand(f config);
}
