// Stand-in for the host application's FileSystem: a connection's file system that listed entries belong to.
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.stream.Stream;

public interface FileSystem extends AutoCloseable {

    Optional<ShellControl> getShell();

    /** Connects; returns this file system ready for use. */
    FileSystem open();

    InputStream openInput(FilePath file);

    OutputStream openOutput(FilePath file, long totalBytes);

    boolean fileExists(FilePath file);

    boolean directoryExists(FilePath dir);

    void mkdirs(FilePath file);

    /** The entries of a directory; they belong to the given file system. */
    Stream<FileEntry> listFiles(FileSystem fileSystem, FilePath file);

    @Override
    void close();
}
