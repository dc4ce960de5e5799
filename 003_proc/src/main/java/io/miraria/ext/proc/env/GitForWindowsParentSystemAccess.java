/*
 * Describes how a shell opened inside Git for Windows may reach its parent Windows system. File
 * access is allowed, while executables, same users and executable environments are not, and paths
 * differ between the two sides. Paths are translated in either direction by running cygpath in the
 * Git for Windows store's own session and taking its stdout as the new path.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class GitForWindowsParentSystemAccess implements ParentSystemAccess {

    private GitForWindowsShellControlFunction owner;

    GitForWindowsParentSystemAccess(GitForWindowsShellControlFunction owner) {
        this.owner = owner;
    }

    @Override
    public boolean supportsSameUsers() {
        return false;
    }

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
    public FilePath translateFromLocalSystemPath(FilePath fp) {
        var in = fp;
        // Each call starts or reuses that store's session and depends on cygpath being callable
        // there; unreadable output throws instead of returning a path.
        var filePath = FilePath.of(owner.store
                .getOrStartSession()
                .command(CommandBuilder.of().add("cygpath", "--unix").addFile(in))
                .readStdoutOrThrow());
        return filePath;
    }

    public FilePath translateToLocalSystemPath(FilePath fp) {
        var in = fp;
        // --windows gives the reverse mapping of the method above, from the session's Unix-style
        // form back to a Windows path.
        var filePath = FilePath.of(owner.store
                .getOrStartSession()
                .command(CommandBuilder.of()
                        .add("cygpath", "--windows")
                        .addFile(in))
                .readStdoutOrThrow());
        return filePath;
    }

    @Override
    public boolean isIdentity() {
        return false;
    }
}
