/*
 * Persisted, JSON-typed description of an MSYS2 install reached through a host shell store, with
 * shell state kept alongside. createOpenFunction builds launch commands that run binaries from the
 * install's usr/bin folder. shellFunction passes the store to Msys2ShellControlFunction, which
 * uses those commands to open the subshell.
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("msys2")
@Getter
@SuperBuilder
@Jacksonized
@EqualsAndHashCode
@ToString
public final class Msys2Store implements ShellStore, StatefulDataStore<ShellEnvironmentState> {

    final DataStoreEntryRef<ShellStore> host;
    private final String location;

    @Override
    public final List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(this.host);
    }

    @Override
    public final Class<ShellEnvironmentState> getStateClass() {
        return ShellEnvironmentState.class;
    }

    @Override
    public final void checkComplete() {
        // Both fields must be set, and host must refer to a shell store, before the store counts
        // as complete.
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    private CommandBuilder joinCommand(FilePath path, String command) {
        // The split happens only at the first whitespace run, so "bash -l -i" gives ["bash", "-l
        // -i"]. The first token is joined to the folder with a backslash and quoted by the running
        // shell's dialect, and the remainder is appended unchanged.
        var s = command.split("\\s+", 2);
        var binary = path + "\\" + s[0];
        return CommandBuilder.of().add((ShellControl pc1) -> {
            return pc1.getShellDialect().fileArgument(binary) + (s.length > 1 ? " " + s[1] : "");
        });
    }

    final ShellOpenFunction createOpenFunction() {
        var root = FilePath.of(location, "usr", "bin");
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // With no custom command, the bash dialect's login command is resolved against the
                // same folder.
                return joinCommand(root, ShellDialects.BASH.getLaunchCommand().loginCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return joinCommand(root, command);
            }
        };
    }

    @Override
    public final ShellControlFunction shellFunction() {
        return new Msys2ShellControlFunction(this);
    }
}
