/*
 * Gives file access to a remote PowerShell session by having the shell leave the session with
 * Exit-PSSession, run a local Copy-Item with -ToSession or -FromSession against $session, and
 * re-enter it with Enter-PSSession. Direct copies are used only when the other file system's shell
 * is local. Reads first download into a local temp file. Writes collect data in a temp file and
 * upload it when the stream is closed.
 */
package io.miraria.ext.proc.pss;

import io.miraria.app.ext.ConnectionFileSystem;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public final class PowerShellFileSystem extends ConnectionFileSystem {

	public PowerShellFileSystem(ShellControl shellControl) {
		super(shellControl);
	}

	// Doubles single quotes so the value stays inside a single-quoted PowerShell string
	private static String escape(Object value) {
		// For example, a path C:\it's becomes C:\it''s and is then wrapped as 'C:\it''s' in the
		// command.
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	public boolean writeInstantIfPossible(FileSystem otherFileSystem, FilePath from, FilePath to) {
		// A missing shell counts as not local, so the method returns false and the caller must
		// fall back to a streamed copy.
		var instant = otherFileSystem.getShell().map(s -> s.isLocal()).orElse(false);
		if (!instant) {
			return false;
		}

		// Copy-Item with -ToSession has to run in the local PowerShell, so the shell steps out of
		// the remote session first.
		shellControl.executeSimpleCommand("Exit-PSSession");
		try {
			shellControl.executeSimpleCommand(String.format("Copy-Item -Path '%s' -Destination '%s' -ToSession $session", escape(from), escape(to)));
		} finally {
			// This is in finally so the shell returns to the remote session even if the copy
			// fails, and later commands do not run locally by mistake.
			shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
		}
		return true;
	}

	@Override
	public boolean readInstantIfPossible(FilePath from, FileSystem otherFileSystem, FilePath to) {
		var instant = otherFileSystem.getShell().map(s -> s.isLocal()).orElse(false);
		if (!instant) {
			return false;
		}

		shellControl.executeSimpleCommand("Exit-PSSession");
		try {
			shellControl.executeSimpleCommand(String.format("Copy-Item -Path '%s' -Destination '%s' -FromSession $session", escape(from), escape(to)));
		} finally {
			shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
		}
		return true;
	}

	@SneakyThrows
	@Override
	public InputStream openInput(FilePath file) {
		// Copy-Item needs a real local destination path, so the remote file is first downloaded
		// into an empty temp file.
		var tempFile = Files.createTempFile(null, null);
		shellControl.executeSimpleCommand("Exit-PSSession");
		try {
			shellControl.executeSimpleCommand(String.format("Copy-Item -Path '%s' -Destination '%s' -FromSession $session", escape(file), escape(tempFile)));
		} finally {
			shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
		}
		// DELETE_ON_CLOSE removes the downloaded copy once the caller closes the returned stream.
		return new BufferedInputStream(Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE));
	}

	@SneakyThrows
	@Override
	public OutputStream openOutput(FilePath file, long totalBytes) {
		var tempFile = Files.createTempFile(null, null);
		// Nothing reaches the remote side while writing, and totalBytes is not used. Bytes are
		// buffered into the local temp file, and the upload happens only in close().
		return new FilterOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile.toFile()))) {

			@SneakyThrows
			@Override
			public void close() {
				// Closing first flushes the buffered stream, so the temp file holds every byte
				// before Copy-Item uploads it.
				super.close();
				try {
					shellControl.executeSimpleCommand("Exit-PSSession");
					try {
						shellControl.executeSimpleCommand(String.format("Copy-Item -Path '%s' -Destination '%s' -ToSession $session", escape(tempFile), escape(file)));
					} finally {
						shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
					}
				} finally {
					// The temp file is deleted even when the upload or the re-entry command
					// throws.
					Files.deleteIfExists(tempFile);
				}
			}
		};
	}
}
