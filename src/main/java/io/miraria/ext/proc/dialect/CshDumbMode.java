package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellOpenFunction;

/**
 * Csh syntax is not POSIX, so a dumb session of csh runs a login sh inside it.
 */
public class CshDumbMode implements ShellDumbMode {

    @Override
    public ShellDialect getSwitchDialect() {
        // Commands are then written in sh syntax, matching the sh started below.
        return ShellDialects.SH;
    }

    @Override
    public CommandBuilder prepareInlineDumbCommand(ShellControl sc, ShellOpenFunction opFunction) {
        // The -l flag starts sh as a login shell.
        return opFunction.prepareWithInitCommand("sh -l");
    }
}
