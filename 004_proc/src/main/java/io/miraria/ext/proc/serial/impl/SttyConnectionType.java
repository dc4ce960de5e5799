/*
 * Configures the port with a single stty call and then runs the subclass's launch command in the
 * same shell line, joined by "&&" so the client starts only if stty succeeds. The script runs the
 * line from b.d for the port before this, and the whole script uses the "stty" elevation check.
 * Settings that stty cannot express throw an expected error while the command is being built,
 * before anything runs.
 */
package io.miraria.ext.proc.serial.impl;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.b;
import io.miraria.ext.proc.serial.d;
import io.miraria.ext.proc.serial.f;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public abstract class SttyConnectionType extends SerialConnectionType {

    @Override
    public void checkAvailable(f s, ShellControl shellControl) {
        CommandSupport.isInPathOrThrow(shellControl, "stty", "STTY", null);
    }

    @Override
    public CommandControl toCommand(f s, ShellControl shellControl) {
        var flowValue =
                switch (s.getFlowControlWindow()) {
                    // With no flow control, both software and hardware flow control are turned off
                    // explicitly, so settings left on the port are not kept.
                    case NONE -> "-ixon -ixoff -crtscts";
                    case XON_XOFF -> "ixon ixoff";
                    case RTS_CTS -> "crtscts";
                    // Throwing inside the switch means no command is produced for DSR/DTR flow
                    // control.
                    case DSR_DTR -> throw ErrorEventFactory.expected(new d("stty", "DSR/DTR"));
                };
        var parityValue =
                switch (s.getParity()) {
                    case NONE -> "-parenb";
                    case ODD -> "parenb parodd -parmrk";
                    case EVEN -> "parenb -parodd -parmrk";
                    // Mark parity relies on cmspar together with parodd.
                    case MARK -> "parenb parodd cmspar -parmrk";
                    case SPACE -> throw ErrorEventFactory.expected(new d("stty", "space parity"));
                };
        var dataBits = "cs" + s.getDataBits();
        // Only a value of exactly 1 gives one stop bit, and any other value selects two.
        var stopBits = s.getStopBits() == 1 ? "-cstopb" : "cstopb";
        // macOS and BSD stty take the device with -f, while other systems use -F.
        var option = shellControl.getOsType() != OsType.MACOS && shellControl.getOsType() != OsType.BSD ? "-F" : "-f";
        // For example, 9600 baud, 8 data bits, 1 stop bit, no flow control and no parity build
        // "stty -F "PORT" 9600 cs8 -cstopb -ixon -ixoff -crtscts -parenb && " followed by the
        // launch command.
        var command = CommandBuilder.of()
                .add("stty", option)
                .add(sc -> "\"" + s.getFormattedSerialPort(sc) + "\"")
                .add(s.getBaudRate() + "")
                .add(dataBits)
                .add(stopBits)
                .add(flowValue)
                .add(parityValue)
                .add("&&")
                .add(toLaunchCommand(s));
        return shellControl.command(ShellScript.lines(
                        b.d(shellControl, s.getSerialPort()).getValue(),
                        command.buildFull(shellControl)))
                .elevated(elevationFunction(s, "stty"));
    }

    /**
     * Subclasses return only the client invocation. The port settings are already applied by the
     * time it runs.
     */
    protected abstract CommandBuilder toLaunchCommand(f s);
}
