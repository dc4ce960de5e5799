/*
 * Opens a serial port in minicom after the inherited stty step has configured the line.
 * Availability requires both stty and minicom on the host.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.serial.SerialStore;

import lombok.EqualsAndHashCode;

@JsonTypeName("minicom")
@EqualsAndHashCode(callSuper = true)
public final class MinicomImplementation extends SttyImplementation {

    @Override
    public void checkAvailable(SerialStore store, ShellControl shellControl) {
        // Keeps the stty check, since the inherited command runs stty first.
        super.checkAvailable(store, shellControl);

        CommandSupport.isInPathOrThrow(shellControl, "minicom", "minicom", null);
    }

    @Override
    protected CommandBuilder toLaunchCommand(SerialStore store) {
        // Example: minicom -b 9600 -D "/dev/ttyUSB0". The port path is formatted for the running
        // shell and quoted so spaces survive.
        return CommandBuilder.of()
                .add("minicom", "-b", store.getBaudRate() + "", "-D")
                .add(control -> {
                    return "\"" + store.getFormattedSerialPort(control) + "\"";
                });
    }
}
