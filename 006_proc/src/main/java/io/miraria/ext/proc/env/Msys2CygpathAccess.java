/*
 * Describes an Msys2ShellFunction's shell to its parent system as offering file-system access but
 * no shared users, executables or executable environment, and never the identity mapping. Paths
 * are translated by running cygpath in the session the owner's owner gets or starts, one command
 * per call.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class Msys2CygpathAccess implements ParentSystemAccess {

    private Msys2ShellFunction owner;

    Msys2CygpathAccess(Msys2ShellFunction owner) {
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
        // Here --unix converts a Windows path into the shell's Unix form, which is read back from
        // the command output.
        return FilePath.of(owner
                .owner.getOrStartSession()
                .command(CommandBuilder.of().add("cygpath", "--unix").addFile(local))
                .readStdoutOrThrow());
    }

    public FilePath translateToLocalSystemPath(FilePath local) {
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
