/*
 * Describes a GitForWindowsShellFunction's shell to its parent system, reporting file-system
 * access as supported but no shared users, executables or executable environment. Both path
 * directions go through cygpath inside the session the owner's owner gets or starts, so a
 * conversion may first have to open that session.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class GitForWindowsCygpathAccess implements ParentSystemAccess {

    private GitForWindowsShellFunction owner;

    GitForWindowsCygpathAccess(GitForWindowsShellFunction owner) {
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
    public FilePath translateFromLocalSystemPath(FilePath local) {
        return FilePath.of(owner
                .owner.getOrStartSession()
                .command(CommandBuilder.of().add("cygpath", "--unix").addFile(local))
                .readStdoutOrThrow());
    }

    public FilePath translateToLocalSystemPath(FilePath local) {
        // The --windows option maps a Unix-style path back to its Windows form, the inverse of the
        // method above.
        return FilePath.of(owner
                .owner.getOrStartSession()
                .command(CommandBuilder.of().add("cygpath", "--windows").addFile(local))
                .readStdoutOrThrow());
    }

    @Override
    public boolean isIdentity() {
        return false;
    }
}
