/*
 * Launches GNU screen on the port with the configured speed, after the stty step inherited from
 * SttyConnectionType.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.serial.f;

import lombok.EqualsAndHashCode;

@JsonTypeName("screen")
@EqualsAndHashCode(callSuper = true)
public final class Screen extends SttyConnectionType {

    @Override
    public String getName() {
        return "screen";
    }

    @Override
    public void checkAvailable(f s, ShellControl shellControl) {
        super.checkAvailable(s, shellControl);
        CommandSupport.isInPathOrThrow(shellControl, "screen", "screen", null);
    }

    @Override
    protected CommandBuilder toLaunchCommand(f s) {
        // SCREENDIR is pointed at the user's home .screen folder on the target shell, resolved
        // when the command is built.
        return CommandBuilder.of()
                .environment("SCREENDIR", sc -> {
                    return sc.view().userHome().join(".screen").toString();
                })
                .add("screen")
                .add(sc -> "\"" + s.getFormattedSerialPort(sc) + "\"")
                .add(s.getBaudRate() + "");
    }
}
