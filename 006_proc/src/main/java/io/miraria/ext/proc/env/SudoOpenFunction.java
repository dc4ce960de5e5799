/*
 * Opens a sudo shell with the login command of the shell configured on the owner's owner, or
 * passes an init command through unchanged.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellOpenFunction;

import lombok.NonNull;

final class SudoOpenFunction implements ShellOpenFunction {

    private SudoShellFunction owner;

    SudoOpenFunction(SudoShellFunction owner) {
        this.owner = owner;
    }

    @Override
    public CommandBuilder prepareWithoutInitCommand() {
        // The compatibility check runs against each shell control before the OS-specific login
        // command is taken.
        return CommandBuilder.of().addAll(sc -> {
            owner.owner.checkCompatibility(sc);
            return owner.owner.shell.getLaunchCommand().loginCommand(sc.getOsType());
        });
    }

    @Override
    public CommandBuilder prepareWithInitCommand(@NonNull String command) {
        return CommandBuilder.ofString(command);
    }
}
