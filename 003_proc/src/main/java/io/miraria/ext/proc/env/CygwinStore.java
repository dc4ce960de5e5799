/*
 * Persisted description of a Cygwin install reached through a host shell store, made of the host
 * entry and the install root folder. Jackson serializes it under the type name cygwin, and Lombok
 * generates its builder, getters and equality. Its shell function wraps the host shell in a sub
 * shell whose open commands first add the bin folder beneath the root to PATH, then chain the real
 * command with the dialect's concatenation operator. Runtime data such as the shell name is kept
 * in a ShellEnvironmentStoreState.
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

import java.util.List;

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
@JsonTypeName("cygwin")
public final class CygwinStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * Entry of the shell that runs the Cygwin commands; checkComplete requires that it holds a
     * ShellStore.
     */
    private final DataStoreEntryRef<ShellStore> host;
    /**
     * Install root, taken from the registry during a scan or typed into the dialog; bin is
     * resolved beneath it.
     */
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

    ShellOpenFunction createOpenFunction() {
        return new ShellOpenFunction() {

            private CygwinStore store = CygwinStore.this;

            // Adds the Cygwin bin directory to the PATH before running the actual command
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // Each part is resolved against the control that runs it, so the PATH command and
                // the operator follow that shell's dialect; with location C:\cygwin64, bin under
                // C:\cygwin64 is added before the local bash launch command.
                return CommandBuilder.of()
                        .add(control -> {
                            var path = FilePath.of(store.location, "bin");
                            return control.getShellDialect().addToPathVariableCommand(List.of(path.toString()), false);
                        })
                        .add(control -> control.getShellDialect().getConcatenationOperator())
                        .addAll(ShellDialects.BASH.getLaunchCommand().localCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // Uses the same PATH prefix, but the caller's command is added as a single piece
                // in place of the bash launch.
                return CommandBuilder.of()
                        .add(control -> {
                            var path = FilePath.of(store.location, "bin");
                            return control.getShellDialect().addToPathVariableCommand(List.of(path.toString()), false);
                        })
                        .add(control -> control.getShellDialect().getConcatenationOperator())
                        .add(command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new CygwinShellControlFunction(this);
    }
}
