/*
 * A persisted shell environment, serialized by Jackson under the type "msys2", that points at an
 * MSYS2 install directory on a host shell and carries a ShellEnvironmentStoreState.
 * createOpenFunction builds the launch commands by resolving executables under the install's
 * usr\bin directory. The plain open runs the bash login command, and an init command replaces it.
 * shellFunction wraps the store so the framework can derive shells from its host.
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellEnvironmentStoreState;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("msys2")
@Getter
@EqualsAndHashCode
@ToString
public final class Msys2Store implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * Host shell on which MSYS2 is installed; package-private, read by the shell function and
     * providers through the getter.
     */
    final DataStoreEntryRef<ShellStore> host;

    /**
     * Install root directory as a Windows path string, for example C:\msys64.
     */
    private final String location;

    @Override
    public Class<ShellEnvironmentStoreState> getStateClass() {
        return ShellEnvironmentStoreState.class;
    }

    @Override
    public void checkComplete() {
        // A complete store needs both fields set and a host that refers to a ShellStore.
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    /**
     * Splits off the first word as the executable, resolved under root, and keeps the rest as
     * arguments; a command with no space is passed without arguments.
     */
    private CommandBuilder joinCommand(FilePath root, String command) {
        // With a limit of 2, "bash --login -i" splits into "bash" and "--login -i", and inner
        // spaces of the arguments stay intact; leading whitespace would make the first part empty.
        String[] commandSplit = command.split("\\s+", 2);
        var commandPath = root + "\\" + commandSplit[0];
        // Quoting is deferred to the dialect of the shell that runs the command, because that
        // dialect is only known then.
        return CommandBuilder.of().add(shellControl -> {
            return shellControl.getShellDialect().fileArgument(commandPath)
                    + (commandSplit.length > 1 ? " " + commandSplit[1] : "");
        });
    }

    ShellOpenFunction createOpenFunction() {
        // The root is the location followed by usr and bin, so every launched executable is looked
        // up in that directory.
        var root = FilePath.of(location, "usr", "bin");
        return new ShellOpenFunction() {

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // With no init command, the login command of the bash dialect is run from the
                // MSYS2 bin directory.
                return joinCommand(
                        root, ShellDialects.BASH.getLaunchCommand().loginCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return joinCommand(root, command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new Msys2ShellFunction(this);
    }
}
