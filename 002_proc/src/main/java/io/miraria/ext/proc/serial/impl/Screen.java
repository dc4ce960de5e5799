/*
 * Launches screen on a serial port once the inherited stty step has configured the line, passing
 * the quoted device and then the baud rate as screen's arguments.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.CommandSupport;
import io.miraria.ext.proc.serial.f;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@JsonTypeName("screen")
public final class Screen extends SttyBase {

    public final void checkAvailable(f config, ShellControl pc) {
        super.checkAvailable(config, pc);
        CommandSupport.isInPathOrThrow(pc, "screen", "screen", null);
    }

    @Override
    protected final CommandBuilder toLaunchCommand(f config) {
        // SCREENDIR is set to the HOME of the shell the command runs in, plus /.screen. That HOME
        // is read by running the dialect's print-variable command on that same shell, so the value
        // is resolved there rather than taken from a fixed path.
        return CommandBuilder.of()
                .environment(
                        "SCREENDIR",
                        o ->
                                o.executeSimpleStringCommand(
                                                o.getShellDialect()
                                                        .getPrintEnvironmentVariableCommand(
                                                                "HOME"))
                                        + "/.screen")
                .add("screen")
                .add(pc -> "\"" + config.getFormattedSerialPort(pc) + "\"")
                .add("" + config.getBaudRate());
    }
}
