/*
 * Opens a serial port in screen after the inherited stty step has configured the line.
 * Availability requires both stty and screen on the host.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.serial.SerialStore;

import lombok.EqualsAndHashCode;

@JsonTypeName("screen")
@EqualsAndHashCode(callSuper = true)
public final class ScreenImplementation extends SttyImplementation {

    @Override
    public void checkAvailable(SerialStore store, ShellControl shellControl) {
        super.checkAvailable(store, shellControl);

        CommandSupport.isInPathOrThrow(shellControl, "screen", "screen", null);
    }

    @Override
    protected CommandBuilder toLaunchCommand(SerialStore store) {
        // SCREENDIR is resolved per shell to .screen under that shell's user home, so the socket
        // directory matches the user running the command.
        return CommandBuilder.of()
                .environment("SCREENDIR", (control) -> control.view()
                        .userHome()
                        .join(".screen")
                        .toString())
                .add("screen")
                .add(control -> {
                    return "\"" + store.getFormattedSerialPort(control) + "\"";
                })
                .add(store.getBaudRate() + "");
    }
}
