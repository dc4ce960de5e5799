/*
 * Launches minicom on a serial port once the inherited stty step has configured the line, so only
 * the baud rate and the device are passed to minicom itself.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.CommandSupport;
import io.miraria.ext.proc.serial.f;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@JsonTypeName("minicom")
public final class Minicom extends SttyBase {

    @Override
    public final void checkAvailable(f config, ShellControl pc) {
        super.checkAvailable(config, pc);
        CommandSupport.isInPathOrThrow(pc, "minicom", "minicom", null);
    }

    @Override
    protected final CommandBuilder toLaunchCommand(f config) {
        // The port is added as a function of the shell so it is formatted for that shell and
        // wrapped in double quotes; for example, baud 9600 gives minicom -b 9600 -D "<port>".
        return CommandBuilder.of()
                .add(
                        "minicom",
                        "-b",
                        config.getBaudRate() + "",
                        "-D"
                )
                .add(pc -> "\"" + config.getFormattedSerialPort(pc) + "\"");
    }
}
