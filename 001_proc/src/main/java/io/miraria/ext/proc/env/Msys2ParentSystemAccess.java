/*
 * Describes how an MSYS2 subshell relates to its host system. It reports file system access as
 * available and shared permissions, users, executables and identity as not available. Paths are
 * converted between the two sides by running cygpath inside the MSYS2 session.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class Msys2ParentSystemAccess implements ParentSystemAccess {

    /**
     * The owner's store supplies the session used for every path conversion.
     */
    private Msys2ShellControlFunction owner;

    Msys2ParentSystemAccess(Msys2ShellControlFunction owner) {
        this.owner = owner;
    }

    @Override
    public boolean samePermissions() {
        return false;
    }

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
        // getOrStartSession may open the MSYS2 shell first. cygpath --unix turns a Windows-style
        // path into its POSIX form, and the command's stdout becomes the result.
        var pc = owner.store.getOrStartSession();
        var cygPath = pc.command(CommandBuilder.of()
                        .add("cygpath", "--unix")
                        .addFile(local))
                .readStdoutOrThrow();
        return FilePath.of(cygPath);
    }

    @Override
    public FilePath translateToLocalSystemPath(FilePath local) {
        var pc = owner.store.getOrStartSession();
        var cygPath = pc.command(CommandBuilder.of()
                        .add("cygpath", "--windows")
                        .addFile(local))
                .readStdoutOrThrow();
        return FilePath.of(cygPath);
    }
}
