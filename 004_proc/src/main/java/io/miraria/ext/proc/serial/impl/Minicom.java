package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.serial.f;

import lombok.EqualsAndHashCode;

/**
 * Serialized under the type name "minicom"; the port and line settings are applied by the stty
 * step in SttyConnectionType before this launch command runs, and the speed is given to minicom
 * again, as it would otherwise set its own default.
 */
@JsonTypeName("minicom")
@EqualsAndHashCode(callSuper = true)
public final class Minicom extends SttyConnectionType {

    @Override
    public String getName() {
        return "minicom";
    }

    @Override
    public void checkAvailable(f s, ShellControl shellControl) {
        super.checkAvailable(s, shellControl);
        // stty is checked first by the superclass, so a missing stty is reported before a missing
        // minicom.
        CommandSupport.isInPathOrThrow(shellControl, "minicom", "minicom", null);
    }

    @Override
    protected CommandBuilder toLaunchCommand(f s) {
        return CommandBuilder.of()
                .add("minicom", "-o", "-b", s.getBaudRate() + "", "-D")
                .add(sc -> {
                    // The port is wrapped in double quotes so a path containing spaces stays a
                    // single argument.
                    return "\"" + s.getFormattedSerialPort(sc) + "\"";
                });
    }
}
