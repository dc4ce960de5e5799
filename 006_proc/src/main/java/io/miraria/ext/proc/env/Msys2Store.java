/*
 * Stores a shell install at a directory location on a host, serialized under the type name msys2,
 * with ShellEnvironmentStoreState as its state. Its open function launches from usr/bin under that
 * location and uses the bash login command when no init command is given. Unlike
 * GitForWindowsStore, the command line is built lazily for each shell control, so the executable
 * path is quoted by whichever dialect runs it. Shell control goes to an Msys2ShellFunction over
 * this store.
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

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.PackagePrivate;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("msys2")
public class Msys2Store implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    @PackagePrivate
    DataStoreEntryRef<ShellStore> host;
    private String location;

    @Override
    public Class<ShellEnvironmentStoreState> getStateClass() {
        return ShellEnvironmentStoreState.class;
    }

    @Override
    public void checkComplete() {
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    // Resolves the executable of the command line against the bin directory
    private CommandBuilder joinCommand(FilePath base, String command) {
        // Produces at most two parts: the executable word and the rest of the line, which is kept
        // as one string.
        var split = command.split("\\s+", 2);
        var joined = base + "\\" + split[0];
        return CommandBuilder.of().add(shellControl -> {
            // The rest is appended after a single space without quoting. For example, "bash -l"
            // yields the dialect-quoted path to bash followed by " -l".
            return shellControl.getShellDialect().fileArgument(joined) + (split.length > 1 ? " " + split[1] : "");
        });
    }

    final ShellOpenFunction createOpenFunction() {
        var base = FilePath.of(location, "usr", "bin");
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return joinCommand(base, ShellDialects.BASH.getLaunchCommand().loginCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return joinCommand(base, command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new Msys2ShellFunction(this);
    }
}
