/*
 * Builds the launch command for a WSL distribution shell from the store's base command, adding an
 * init command when one is given.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellOpenFunction;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
final class WslDistributionOpenFunction implements ShellOpenFunction {

    private WslDistributionStore store;

    @Override
    public CommandBuilder prepareWithoutInitCommand() {
        return store.createCommand();
    }

    @Override
    public CommandBuilder prepareWithInitCommand(@NonNull String command) {
        var ct = store.createCommand();
        // The init command is appended after everything the store's command already holds.
        ct.add(command);
        return ct;
    }

}
