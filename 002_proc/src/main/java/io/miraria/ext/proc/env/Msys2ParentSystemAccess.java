/*
 * Converts file paths between the Windows host and the MSYS2 environment by running cygpath inside
 * the MSYS2 session. It claims file system access only: no shared users, no executables, no
 * executable environment and no identity mapping.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class Msys2ParentSystemAccess implements ParentSystemAccess {

    /**
     * Gives access to the Msys2Store whose session runs cygpath.
     */
    private Msys2ShellFunction shellFunction;

    Msys2ParentSystemAccess(Msys2ShellFunction sf) {
        this.shellFunction = sf;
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
    public FilePath translateFromLocalSystemPath(FilePath path) {
        // Each translation starts the session if needed and runs one command, so every call costs
        // a round trip; readStdoutOrThrow throws if cygpath fails.
        var parentConn = shellFunction.store.getOrStartSession();
        var out = parentConn
                .command(CommandBuilder.of().add("cygpath", "--unix").addFile(path))
                .readStdoutOrThrow();
        // cygpath --unix turns a Windows path such as C:\data into /c/data.
        return FilePath.of(out);
    }

    @Override
    public FilePath translateToLocalSystemPath(FilePath path) {
        // Reverse direction: cygpath --windows turns /c/data back into C:\data.
        var parentConn = shellFunction.store.getOrStartSession();
        var out = parentConn
                .command(CommandBuilder.of().add("cygpath", "--windows").addFile(path))
                .readStdoutOrThrow();
        return FilePath.of(out);
    }

    @Override
    public boolean isIdentity() {
        return false;
    }
}
