/*
 * Persisted description of a Git for Windows install reached through a host shell store, made of
 * the host entry and the install folder. Jackson serializes it under the type name gitWindows.
 * Unlike Cygwin, PATH is left alone: every open command is rewritten so that its first word
 * becomes an executable inside usr\bin under the install folder. Runtime data such as the shell
 * name is kept in a ShellEnvironmentStoreState.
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

@Getter
@EqualsAndHashCode
@ToString
@Jacksonized
@SuperBuilder
@JsonTypeName("gitWindows")
public final class GitForWindowsStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * Package visible so that GitForWindowsShellControlFunction can read it without the getter.
     */
    final DataStoreEntryRef<ShellStore> host;
    private final String location;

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

    // Resolves the executable of the command inside the given directory and keeps the rest as arguments
    private CommandBuilder joinCommand(FilePath usr, String command) {
        // The limit of 2 keeps all later words together; for example, sh -c ls splits into sh and
        // -c ls.
        var split = command.split("\\s+", 2);
        // The folder's string form is joined to the first word with a backslash, so that example
        // runs sh from usrBin and passes -c ls as one added piece.
        var path = usr + "\\" + split[0];
        // split[1] exists only if the command holds whitespace; a single word gets no
        // arguments.
        return split.length > 1
                ? CommandBuilder.of().addFile(path).add(split[1])
                : CommandBuilder.of().addFile(path);
    }

    ShellOpenFunction createOpenFunction() {
        // Resolved once for each created open function, from the location as it was at that
        // moment.
        var usrBin = FilePath.of(location, "usr", "bin");
        return new ShellOpenFunction() {

            private GitForWindowsStore store = GitForWindowsStore.this;

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // With no init command, bash's login command is launched directly from usrBin.
                return store.joinCommand(
                        usrBin, ShellDialects.BASH.getLaunchCommand().loginCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return store.joinCommand(usrBin, command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new GitForWindowsShellControlFunction(this);
    }
}
