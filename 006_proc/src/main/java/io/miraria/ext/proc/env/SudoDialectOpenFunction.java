/*
 * Opens a sudo shell whose login command comes from an optional dialect. When the dialect is null,
 * it falls back to the shell configured on the owner's owner, and an init command is passed
 * through unchanged.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellOpenFunction;

import lombok.NonNull;

final class SudoDialectOpenFunction implements ShellOpenFunction {

    private ShellDialect dialect;
    private SudoShellFunction owner;

    SudoDialectOpenFunction(SudoShellFunction owner, ShellDialect dialect) {
        this.dialect = dialect;
        this.owner = owner;
    }

    @Override
    public CommandBuilder prepareWithoutInitCommand() {
        // Resolved for each shell control when the command is built. Compatibility is checked
        // first, so an incompatible shell fails before any login command is chosen.
        return CommandBuilder.of().addAll(sc -> {
            owner.owner.checkCompatibility(sc);
            if (dialect != null) {
                return dialect.getLaunchCommand().loginCommand(sc.getOsType());
            }
            return owner.owner.shell.getLaunchCommand().loginCommand(sc.getOsType());
        });
    }

    @Override
    public CommandBuilder prepareWithInitCommand(@NonNull String command) {
        return CommandBuilder.ofString(command);
    }
}
