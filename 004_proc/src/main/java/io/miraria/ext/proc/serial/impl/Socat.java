/*
 * Bridges the port to standard input and output with socat, after the stty step has set the line
 * options.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.serial.f;

import lombok.EqualsAndHashCode;

@JsonTypeName("socat")
@EqualsAndHashCode(callSuper = true)
public final class Socat extends SttyConnectionType {

    @Override
    public String getName() {
        return "socat";
    }

    @Override
    public void checkAvailable(f s, ShellControl shellControl) {
        super.checkAvailable(s, shellControl);
        CommandSupport.isInPathOrThrow(shellControl, "socat", "socat", null);
    }

    @Override
    protected CommandBuilder toLaunchCommand(f s) {
        return CommandBuilder.of()
                .add("socat")
                .add(sc -> s.getFormattedSerialPort(sc) + ",ispeed=" + s.getBaudRate() + ",ospeed=" + s.getBaudRate())
                .add("-");
    }
}
