/*
 * Describes a Cygwin shell environment that runs as a sub-shell of a host shell store, identified
 * by the host reference and the install root. Both the dumb and the terminal opening share one
 * open function. That function first adds location\bin to PATH in the parent's shell dialect and
 * then starts bash or runs a given command. Paths are translated between the host and Cygwin forms
 * by running cygpath inside the session. On init the shell's version is queried and written into
 * the persisted ShellEnvironmentStoreState as its shell name.
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellEnvironmentStoreState;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;

import java.util.List;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("cygwin")
@Value
@Jacksonized
@SuperBuilder
public class CygwinStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {


    /**
     * Reference to the parent shell entry whose shell runs Cygwin; checkComplete requires its
     * store to be a ShellStore, and getParentStore casts it accordingly.
     */
    DataStoreEntryRef<ShellStore> host;
    /**
     * Install root of Cygwin; its bin subdirectory is put on PATH before anything runs.
     */
    String location;

    @Override
    public Class<ShellEnvironmentStoreState> getStateClass() {
        // The state class lets the shell name set during init be stored with this entry.
        return ShellEnvironmentStoreState.class;
    }

    @Override
    public void checkComplete() {
        // All three checks must pass, and isType rejects a host entry whose store is not a shell
        // store.
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    ShellOpenFunction createOpenFunction() {
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // Builds three parts: a PATH update, the dialect's concatenation operator and the
                // bash launch command. The first two are produced from the parent's dialect when
                // the command is built, so the PATH change uses the parent's syntax and applies
                // before bash starts. For example, location C:\cygwin64 puts C:\cygwin64\bin
                // first.
                return CommandBuilder.of()
                        .add(cc -> {
                            var p = FilePath.of(location, "bin");
                            return cc.getShellDialect()
                                    .addToPathVariableCommand(List.of(p.toString()), false);
                        })
                        .add(cc -> cc.getShellDialect().getConcatenationOperator())
                        .addAll(ShellDialects.BASH.getLaunchCommand().localCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // Uses the same PATH prefix, but the caller's command takes the place of the bash
                // launch, so that command already sees Cygwin's bin.
                return CommandBuilder.of()
                        .add(cc -> {
                            var p = FilePath.of(location, "bin");
                            return cc.getShellDialect()
                                    .addToPathVariableCommand(List.of(p.toString()), false);
                        })
                        .add(cc -> cc.getShellDialect().getConcatenationOperator())
                        .add(command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            @Override
            public ShellControl control(ShellControl parent) {
                // One open function instance serves both dumb and terminal mode, so both start the
                // shell the same way.
                var open = createOpenFunction();
                var sc = parent.subShell();
                sc.setDumbOpen(open);
                sc.setTerminalOpen(open);
                // File system access is shared with the host, but users and executables are not,
                // and the session is not an identity, so paths go through the translators below.
                sc.setParentSystemAccess(new ParentSystemAccess() {
                    @Override
                    public boolean supportsSameUsers() {
                        return false;
                    }

                    @Override
                    public boolean supportsFileSystemAccess() {
                        return true;
                    }

                    @Override
                    public boolean supportsExecutables() {
                        return false;
                    }

                    @Override
                    public boolean supportsExecutableEnvironment() {
                        return false;
                    }

                    @Override
                    public boolean isIdentity() {
                        return false;
                    }

                    @Override
                    public FilePath translateFromLocalSystemPath(FilePath local) {
                        // The session is started if needed, because cygpath only exists inside the
                        // Cygwin shell. The --unix flag turns a host path into its Cygwin form,
                        // and readStdoutOrThrow throws if the command fails.
                        var sc = getOrStartSession();
                        var transl = sc.command(CommandBuilder.of()
                                .add("cygpath", "--unix")
                                .addFile(local)).readStdoutOrThrow();
                        return FilePath.of(transl);
                    }

                    @Override
                    public FilePath translateToLocalSystemPath(FilePath remote) {
                        // The reverse of the method above: --windows turns a Cygwin path back into
                        // its host form.
                        var sc = getOrStartSession();
                        var transl = sc.command(CommandBuilder.of()
                                .add("cygpath", "--windows")
                                .addFile(remote)).readStdoutOrThrow();
                        return FilePath.of(transl);
                    }
                });
                // Registering this store as source and as the state init and fail handler makes
                // the sub-shell's state changes land in this store's state.
                sc.withSourceStore(CygwinStore.this);
                sc.withShellStateInit(CygwinStore.this);
                sc.withShellStateFail(CygwinStore.this);
                // Only shellName is replaced, because toBuilder copies every other field of the
                // current state.
                sc.onInit(cc -> {
                    var name = cc.getShellDialect().queryVersion(cc);
                    setState(getState().toBuilder().shellName(name).build());
                });

                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                return (ShellStore) getHost().getStore();
            }
        };
    }
}
