/*
 * Stores a shell install found at a directory location on a host, serialized under the type name
 * gitWindows, with ShellEnvironmentStoreState as its state. The open function launches from the
 * install's usr/bin directory. With no init command it starts the bash login command, and
 * otherwise it runs the given command. In both cases the first word is resolved to a file in that
 * directory. Shell control goes to a GitForWindowsShellFunction built around this store.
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
@JsonTypeName("gitWindows")
public class GitForWindowsStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * Marked package-private so that classes in this package can reach the host, while the other
     * fields stay private.
     */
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

    final ShellOpenFunction createOpenFunction() {
        var base = FilePath.of(location, "usr", "bin");
            return new ShellOpenFunction() {
                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    var split = joinCommand(base, ShellDialects.BASH.getLaunchCommand().loginCommand());
                    return split;
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                    return joinCommand(base, command);
                }
            };
    }

    // Resolves the executable of the command line against the bin directory
    private CommandBuilder joinCommand(FilePath base, String command) {
        // Splits at the first run of whitespace into at most two parts. For example, "bash -i"
        // gives "bash" and "-i", while a command with no whitespace gives a single part.
        var split = command.split("\\s+", 2);
        var joined = base + "\\" + split[0];
        var builder = CommandBuilder.of().addFile(joined);
        // The remainder, if present, is added after the executable as one single argument.
        return split.length > 1 ? builder.add(split[1]) : builder;
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new GitForWindowsShellFunction(this);
    }
}
