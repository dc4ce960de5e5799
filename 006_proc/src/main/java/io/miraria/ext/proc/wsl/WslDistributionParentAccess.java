/*
 * Describes how a WSL distribution relates to its Windows parent: file system access is supported,
 * but users and the executable environment are not shared. Whether executables are supported
 * depends on the interop setting. Paths are translated by running wslpath inside the
 * distribution's own session, with -u to turn a Windows path into a Linux one and -w for the
 * reverse.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

import lombok.AllArgsConstructor;

@AllArgsConstructor
final class WslDistributionParentAccess implements ParentSystemAccess {

    private WslDistributionStore store;

    @Override
    public boolean supportsSameUsers() {
        return false;
    }

    public boolean supportsFileSystemAccess() {
        return true;
    }

    @Override
    public boolean supportsExecutables() {
        var sc = store.getOrStartSession();
        try {
            var content = sc.view().readTextFile(FilePath.of("/proc/sys/fs/binfmt_misc/WSLInterop"));
            // Interop counts as enabled unless the file's content begins with "disabled". If
            // reading fails, the error is handled as omitted and executables are assumed to be
            // supported.
            return !content.startsWith("disabled");
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().handle();
            return true;
        }
    }


    @Override
    public boolean supportsExecutableEnvironment() {
        return false;
    }

    @Override
    public FilePath translateFromLocalSystemPath(FilePath path) {
        var sc = store.getOrStartSession();
        var transformed = sc.command(CommandBuilder.of().add("wslpath", "-u").addFile(path))
                .readStdoutOrThrow();
        return FilePath.of(transformed);
    }

    public FilePath translateToLocalSystemPath(FilePath path) {
        var sc = store.getOrStartSession();
        var transformed = sc.command(CommandBuilder.of().add("wslpath", "-w").addFile(path))
                .readStdoutOrThrow();
        return FilePath.of(transformed);
    }

    @Override
    public boolean isIdentity() {
        return false;
    }
}
