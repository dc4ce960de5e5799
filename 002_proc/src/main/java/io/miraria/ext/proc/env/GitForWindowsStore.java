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

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.PackagePrivate;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("gitWindows")
@Value
@Jacksonized
@SuperBuilder
public class GitForWindowsStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    @PackagePrivate
    DataStoreEntryRef<ShellStore> host;
    /**
     * Install directory whose usr\bin holds the executables that get launched.
     */
    String location;

    @Override
    public Class<ShellEnvironmentStoreState> getStateClass() {
        return ShellEnvironmentStoreState.class;
    }

    @Override
    public void checkComplete() {
        // All three checks must pass, and isType rejects a host whose store is not a shell store.
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    // Resolves the executable of the command inside the given directory and keeps the arguments
    private CommandBuilder joinCommand(FilePath path, String command) {
        // Splits at the first whitespace run only, so "bash --login -i" gives executable "bash"
        // and arguments "--login -i". A command without whitespace leaves split with one element
        // and no arguments are added.
        var split = command.split("\\s+", 2);
        var mod = path + "\\" + split[0];
        var builder = CommandBuilder.of().addFile(mod);
        // The arguments are added as one string, just as split left them.
        return split.length > 1 ? builder.add(split[1]) : builder;
    }

    ShellOpenFunction createOpenFunction() {
        // Computed once per open function and shared by both prepare methods.
        var usrBin = FilePath.of(location, "usr", "bin");
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // The default launch is bash's login command, resolved inside usr\bin.
                return joinCommand(usrBin, ShellDialects.BASH.getLaunchCommand().loginCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // The first word of the caller's command must name an executable in usr\bin, since
                // joinCommand puts the directory in front of it.
                return joinCommand(usrBin, command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            @Override
            public ShellControl control(ShellControl parent) {
                // One open function serves both dumb and terminal mode, so both start identically.
                var open = createOpenFunction();
                var sc = parent.subShell();
                sc.setDumbOpen(open);
                sc.setTerminalOpen(open);
                // The file system is shared with the host, but users and executables are not, and
                // the session is not an identity, so paths pass through cygpath.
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
                        // The session is started if needed so that cygpath --unix can turn a host
                        // path into its shell form, and a failed command throws.
                        var sc = getOrStartSession();
                        var transl = sc.command(CommandBuilder.of()
                                .add("cygpath", "--unix")
                                .addFile(local)).readStdoutOrThrow();
                        return FilePath.of(transl);
                    }

                    @Override
                    public FilePath translateToLocalSystemPath(FilePath remote) {
                        // The reverse direction: cygpath --windows maps a shell path back to its
                        // host form.
                        var sc = getOrStartSession();
                        var transl = sc.command(CommandBuilder.of()
                                .add("cygpath", "--windows")
                                .addFile(remote)).readStdoutOrThrow();
                        return FilePath.of(transl);
                    }
                });
                sc.withSourceStore(GitForWindowsStore.this);
                sc.withShellStateInit(GitForWindowsStore.this);
                sc.withShellStateFail(GitForWindowsStore.this);
                // After init the dialect's reported version replaces only shellName, because
                // toBuilder copies the rest of the current state.
                sc.onInit(cc -> {
                    var name = cc.getShellDialect().queryVersion(cc);
                    setState(getState().toBuilder().shellName(name).build());
                });

                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                // No cast is needed because the reference is already typed to ShellStore.
                return host.getStore();
            }
        };
    }
}
