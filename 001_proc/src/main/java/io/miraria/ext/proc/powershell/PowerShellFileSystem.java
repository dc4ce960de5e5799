/*
 * Moves files into and out of a PowerShell remoting session by leaving the session, running
 * Copy-Item with -ToSession or -FromSession against the outer shell's $session variable, and then
 * entering the session again. The two instant methods copy only when the other file system's shell
 * is local and otherwise return false. Streams go through a local temp file: reads copy the remote
 * file into it first, and writes buffer into it and upload it on close. Each copy puts
 * Enter-PSSession in a finally block, so later commands still run inside the session even when
 * Copy-Item throws.
 */
package io.miraria.ext.proc.powershell;

import io.miraria.app.ext.ConnectionFileSystem;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import lombok.SneakyThrows;

public final class PowerShellFileSystem extends ConnectionFileSystem {

    public PowerShellFileSystem(ShellControl shellControl) {
        super(shellControl);
    }

    // Single quotes are doubled inside PowerShell single-quoted strings
    private static String quote(Object path) {
        return String.valueOf(path).replace("'", "''");
    }

    @Override
    public String getSuffix() {
        return "PSSession";
    }

    @Override
    public boolean writeInstantIfPossible(FileSystem sourceFileSystem, FilePath source, FilePath target)
            throws Exception {
        // An empty shell Optional counts as not local, so the method returns false and nothing is
        // copied.
        if (sourceFileSystem.getShell()
                .map(shellControl -> shellControl.isLocal())
                .orElse(false)) {
            // Exit PS session for copying
            shellControl.executeSimpleCommand("Exit-PSSession");
            try {
                // Copy file from local to remote
                shellControl.executeSimpleCommand(
                        String.format("Copy-Item -Path '%s' -Destination '%s' -ToSession $session", quote(source), quote(target)));
            } finally {
                // Open PS session again
                shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
            }
            // True tells the caller the transfer is complete. A failing Copy-Item propagates
            // instead, but only after the session has been re-entered.
            return true;
        }

        return false;
    }

    @Override
    public boolean readInstantIfPossible(FilePath source, FileSystem targetFileSystem, FilePath target)
            throws Exception {
        if (targetFileSystem.getShell()
                .map(shellControl -> shellControl.isLocal())
                .orElse(false)) {
            // Exit PS session for copying
            shellControl.executeSimpleCommand("Exit-PSSession");
            try {
                // Copy file from remote to local
                shellControl.executeSimpleCommand(
                        String.format("Copy-Item -Path '%s' -Destination '%s' -FromSession $session", quote(source), quote(target)));
            } finally {
                // Open PS session again
                shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
            }
            return true;
        }

        return false;
    }

    @Override
    public InputStream openInput(FilePath file) throws Exception {
        // The temp file is created with default prefix and suffix before leaving the session, so
        // an I/O failure here leaves the session untouched.
        var temp = Files.createTempFile(null, null);
        // Exit PS session for copying
        shellControl.executeSimpleCommand("Exit-PSSession");
        try {
            // Copy file from remote to local
            shellControl.executeSimpleCommand(
                    String.format("Copy-Item -Path '%s' -Destination '%s' -FromSession $session", quote(file), quote(temp)));
        } finally {
            // Open PS session again
            shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
        }
        // DELETE_ON_CLOSE removes the local copy when the caller closes the returned stream, so
        // callers must close it.
        return new BufferedInputStream(Files.newInputStream(temp, StandardOpenOption.DELETE_ON_CLOSE));
    }

    @Override
    public OutputStream openOutput(FilePath file, long totalBytes) throws Exception {
        // Writes only fill the local temp file; the remote file is not touched until close().
        var temp = Files.createTempFile(null, null);
        return new FilterOutputStream(new BufferedOutputStream(new FileOutputStream(temp.toFile()))) {

            @Override
            @SneakyThrows
            public void close() {
                // Closing first flushes the buffered bytes into the temp file, so Copy-Item
                // uploads the complete content rather than a partial file.
                super.close();
                // Exit PS session for copying
                shellControl.executeSimpleCommand("Exit-PSSession");
                try {
                    // Copy file from local to remote
                    shellControl.executeSimpleCommand(
                            String.format("Copy-Item -Path '%s' -Destination '%s' -ToSession $session", quote(temp), quote(file)));
                } finally {
                    // Open PS session again
                    shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
                }
                // The temp file is removed only after the upload and re-entry have run.
                Files.deleteIfExists(temp);
            }
        };
    }
}
