package io.miraria.ext.proc.env;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.InitializableProcessControl;

import java.util.Optional;

/**
 * Opens a shell environment as a sub shell of its host's shell: the chosen dialect's login shell,
 * launched through sudo when elevated or when another user is asked for.
 */
final class SudoShellFunction implements ShellControlParentStoreFunction {

    final ShellEnvironmentStore owner;

    SudoShellFunction(ShellEnvironmentStore owner) {
        this.owner = owner;
    }

    @Override
    public ShellStore getParentStore() {
        return owner.host.getStore();
    }

    @Override
    public ShellControl control(ShellControl parent) throws Exception {
        // The sub shell is only configured here, not started.
        var sc = parent.subShell();
        ShellDialect dialect = owner.shell;
        if (dialect != null) {
            var open = new SudoOpenFunction(this);
            // The same open function serves dumb sessions and terminals.
            sc.setDumbOpen(open);
            sc.setTerminalOpen(open);
        } else {
            // Without a chosen shell the host's own dialect is opened again, so it must be known.
            parent.start();
            dialect = parent.getShellDialect();
            var open = new SudoDialectOpenFunction(this, dialect);
            sc.setDumbOpen(open);
            sc.setTerminalOpen(open);
        }
        // The dialect is known in advance, so a shell whose dumb mode switches to another one
        // (fish runs sh for commands) is started that way.
        sc.setOriginalShellDialect(dialect);

        if (owner.elevated) {
            // Elevation and another user are separate settings; both may apply at once.
            sc.elevated(ElevationFunction.elevated("sudo"));
        }
        if (owner.user != null) {
            // Only sub shells that can take a user support this; others fail right away instead of
            // running as the host's user.
            if (!(sc instanceof InitializableProcessControl ipc)) {
                throw new UnsupportedOperationException("Running as another user is not supported by this connection");
            }
            ipc.setUser(owner.user);
        }

        // With sudo or another user, the files and executables are the host's, but the user is
        // not.
        sc.setParentSystemAccess(
                owner.elevated || owner.user != null ? otherUserAccess() : ParentSystemAccess.identity());
        sc.withSourceStore(owner);

        // Script snippets come first, in the order of getEffectiveScripts; the environment's own
        // commands are added last.
        for (var script : owner.getEffectiveScripts()) {
            // The script store is resolved once, when the control is built.
            var s = script.getStore();
            sc.withInitSnippet(new ShellTerminalInitCommand() {
                @Override
                public Optional<String> terminalContent(ShellControl shellControl) {
                    // A script without commands contributes nothing.
                    return Optional.ofNullable(s.getCommands());
                }

                @Override
                public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
                    // Skipped in dialects the script is not compatible with.
                    return s.isCompatible(dialect);
                }
            });
        }
        // Blank commands add no snippet.
        if (owner.commands != null && !owner.commands.isBlank()) {
            sc.withInitSnippet(new SudoTerminalInitCommand(this));
        }
        return sc;
    }

    // Same machine and files, but not the same user as the host shell.
    private static ParentSystemAccess otherUserAccess() {
        return new ParentSystemAccess() {
            @Override
            public boolean supportsSameUsers() {
                return false;
            }

            @Override
            public boolean supportsExecutables() {
                return true;
            }

            @Override
            public boolean supportsExecutableEnvironment() {
                return true;
            }

            @Override
            public FilePath translateFromLocalSystemPath(FilePath path) {
                // Paths stay as they are, since the file system is the host's.
                return path;
            }

            @Override
            public boolean isIdentity() {
                return true;
            }
        };
    }
}
