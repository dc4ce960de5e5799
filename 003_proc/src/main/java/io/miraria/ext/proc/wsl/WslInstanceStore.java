/*
 * Describes one WSL distribution as a shell store reached through the WslCmdStore's own host.
 * shellFunction takes that host's shell, makes a sub shell of it and opens the sub shell with the
 * wsl command from createCommand, adding a password elevation handler when the identity has one.
 * Its parent system access maps paths with wslpath and checks the interop flag inside the
 * distribution. getFixedId and merge let repeated scans match instances by distribution name while
 * keeping a user-set identity.
 */
package io.miraria.ext.proc.wsl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.PackagePrivate;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * A WSL distribution under a WslCmdStore, opened by running the wsl command on the host's own
 * parent shell.
 */
@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("wsl")
@Value
public class WslInstanceStore implements FixedChildStore, NameableStore, ShellStore, StatefulDataStore<ShellStoreState> {

    /**
     * Must point to a WslCmdStore, which checkComplete enforces; that store's own host supplies
     * the parent shell.
     */
    DataStoreEntryRef<WslCmdStore> host;

    /**
     * Used as the --distribution argument, as the display name and as the source of the fixed id.
     */
    String distribution;

    @PackagePrivate
    IdentityValue identity;

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash of one value is 31 plus its hashCode, so two stores naming "Ubuntu" get the
        // same id; a null name yields 31.
        return OptionalInt.of(Objects.hash(distribution));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // Assumes the other child is also a WslInstanceStore; any other type throws
        // ClassCastException.
        var o = (WslInstanceStore) other;
        // Host and distribution come from this store; identity is taken from this store when set,
        // otherwise from the other one.
        return toBuilder().identity(identity != null ? identity : o.identity).build();
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, WslCmdStore.class);
        host.checkComplete();
        Validators.nonNull(distribution);

        // Identity is optional, so it is only validated when present.
        if (identity != null) {
            identity.checkComplete();
        }
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            @Override
            public ShellStore getParentStore() {
                // The parent shell is that of the machine hosting WSL, not the WslCmdStore
                // itself.
                return host.getStore().getHost().getStore();
            }

            @Override
            public ShellControl control(ShellControl shellControl) {
                // A sub shell of the parent's control, so the wsl command runs inside the host's
                // shell.
                ShellControl control = shellControl.subShell();
                var openFunctions = new ShellOpenFunction() {
                    @Override
                    public CommandBuilder prepareWithoutInitCommand() {
                        return createCommand();
                    }

                    @Override
                    public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                        // The init command goes after the flags, e.g. user bob, distribution
                        // Ubuntu and init sh give "wsl -u bob --distribution Ubuntu sh".
                        var cmd = createCommand();
                        cmd.add(command);
                        return cmd;
                    }
                };
                // Dumb and terminal opens share the same functions, so both enter the distribution
                // the same way.
                control.setDumbOpen(openFunctions);
                control.setTerminalOpen(openFunctions);

                // Only a non-null password installs the password handler, which falls back to the
                // handler the sub shell already had.
                if (identity != null && identity.unwrap().getPassword() != null) {
                    control.setElevationHandler(
                            new BaseElevationHandler(
                                            WslInstanceStore.this, identity.unwrap().getPassword())
                                    .orElse(control.getElevationHandler()));
                }

                // The store is registered as the source and as the target of shell state init and
                // failure callbacks, matching its ShellStoreState state class.
                control.withSourceStore(WslInstanceStore.this);
                control.withShellStateInit(WslInstanceStore.this);
                control.withShellStateFail(WslInstanceStore.this);

                control.setParentSystemAccess(new ParentSystemAccess() {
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
                        // Reads the WSLInterop entry inside the distribution; text starting with
                        // "disabled" means Windows executables cannot run there.
                        var sc = getOrStartSession();
                        try {
                            var disabled = sc.view()
                                    .readTextFile(FilePath.of("/proc/sys/fs/binfmt_misc/WSLInterop"))
                                    .startsWith("disabled");
                            return !disabled;
                        } catch (Exception e) {
                            // A failed read is reported without being shown, and executables are
                            // then assumed to work.
                            ErrorEventFactory.fromThrowable(e).omit().handle();
                            return true;
                        }
                    }

                    @Override
                    public boolean supportsExecutableEnvironment() {
                        return false;
                    }

                    @Override
                    public FilePath translateFromLocalSystemPath(FilePath localSystemFile) {
                        var sc = getOrStartSession();
                        // wslpath -u turns a Windows path into the distribution's Unix form; any
                        // command failure is thrown by readStdoutOrThrow.
                        return FilePath.of(sc.command(CommandBuilder.of()
                                        .add("wslpath", "-u")
                                        .addFile(localSystemFile))
                                .readStdoutOrThrow());
                    }

                    @Override
                    public FilePath translateToLocalSystemPath(FilePath remoteFile) {
                        var sc = getOrStartSession();
                        // wslpath -w is the reverse mapping, from a path in the distribution to a
                        // Windows path.
                        return FilePath.of(sc.command(CommandBuilder.of()
                                        .add("wslpath", "-w")
                                        .addFile(remoteFile))
                                .readStdoutOrThrow());
                    }

                    @Override
                    public boolean isIdentity() {
                        return false;
                    }
                });
                return control;
            }
        };
    }

    public CommandBuilder createCommand() {
        var cmd = CommandBuilder.of().add("wsl");
        // "-u" is added only when the identity actually names a user; otherwise wsl picks its own
        // default user.
        if (identity != null && identity.unwrap().getUsername().hasUser()) {
            cmd.add("-u");
            cmd.add(identity.unwrap().getUsername().retrieveUsername());
        }
        // A null distribution leaves out the flag, so wsl would use its default distribution.
        if (distribution != null) {
            cmd.add("--distribution");
            cmd.add(distribution);
        }
        return cmd;
    }

    @Override
    public String getName() {
        return distribution;
    }
}
