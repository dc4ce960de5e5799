/*
 * Supplies the commands of the owner's owner as terminal init content and accepts any dialect.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;

import java.util.Optional;

final class SudoTerminalInitCommand implements ShellTerminalInitCommand {

    private SudoShellFunction owner;

    SudoTerminalInitCommand(SudoShellFunction owner) {
        this.owner = owner;
    }

    @Override
    public Optional<String> terminalContent(ShellControl shellControl) {
        // Optional.of throws on null, so when this method returns, the result is present.
        return Optional.of(owner.owner.commands);
    }

    @Override
    public boolean canPotentiallyRunInDialect(ShellDialect others) {
        return true;
    }
}
