/*
 * Describes a shell to its parent system as offering file-system access only, with no shared
 * users, no executables, no executable environment and no identity mapping. Paths are converted
 * both ways by running cygpath in the session that the owner's owner gets or starts, so every
 * conversion costs one command round trip.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class CygpathSystemAccess implements ParentSystemAccess {

    private CygwinShellFunction owner;

    CygpathSystemAccess(CygwinShellFunction owner) {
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
        // The --unix option turns a Windows path into the shell's Unix form, and the command
        // output becomes the resulting FilePath.
        return FilePath.of(
                owner.owner.getOrStartSession().command(CommandBuilder.of().add("cygpath", "--unix").addFile(local)).readStdoutOrThrow());
    }

    public FilePath translateToLocalSystemPath(FilePath local) {
        return FilePath.of(
                owner.owner.getOrStartSession().command(CommandBuilder.of().add("cygpath", "--windows").addFile(local)).readStdoutOrThrow());
    }

    @Override
    public boolean isIdentity() {
        return false;
    }
}
