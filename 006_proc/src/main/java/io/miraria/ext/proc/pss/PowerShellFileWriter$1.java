/*
 * Wraps the stream that writes the local file at path. On close, it leaves the PowerShell remote
 * session, copies the file to the destination through the session held in $session, and enters
 * that session again.
 */
package io.miraria.ext.proc.pss;

import io.miraria.core.FilePath;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import lombok.SneakyThrows;

// Copies the locally written file into the remote session once the stream is closed
final class PowerShellFileWriter$1 extends FilterOutputStream {
    private Path path;
    private FilePath destination;
    private PowerShellFileWriter writer;

    PowerShellFileWriter$1(PowerShellFileWriter writer, OutputStream stream, Path path, FilePath destination) {
        super(stream);
        this.path = path;
        this.destination = destination;
        this.writer = writer;
    }

    @Override
    @SneakyThrows
    public void close() {
        super.close();
        writer.shellControl.executeSimpleCommand("Exit-PSSession");
        try {
            // Both paths are inserted inside single quotes; re-entering in the finally block
            // returns the shell to the session even when the copy fails.
            writer.shellControl.executeSimpleCommand(String.format("Copy-Item -Path '%s' -Destination '%s' -ToSession $session", path, destination));
        } finally {
            writer.shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
        }
    }
}
