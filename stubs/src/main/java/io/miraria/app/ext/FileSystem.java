// Stand-in for the host application's FileSystem: a connection's file system that listed entries belong to.
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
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

    // The members below have plain defaults; a file system overrides what it supports.

    default String getSuffix() {
        return null;
    }

    default boolean isRunning() {
        return true;
    }

    default boolean supportsLinkCreation() {
        return false;
    }

    default boolean supportsOwnerColumn() {
        return false;
    }

    default boolean supportsModeColumn() {
        return false;
    }

    default boolean supportsDirectorySizes() {
        return false;
    }

    default boolean supportsChmod() {
        return false;
    }

    default boolean supportsChown() {
        return false;
    }

    default boolean supportsChgrp() {
        return false;
    }

    /** The file system that this one wraps (a browser tab's view of it); itself here. */
    default FileSystem getWrappedFileSystem() {
        return this;
    }

    /** Runs the function with the wrapped file system. */
    default void withFileSystem(io.miraria.core.FailableConsumer<FileSystem, Exception> c) throws Exception {
        c.accept(getWrappedFileSystem());
    }

    /** Whether a terminal can be opened for this file system. */
    default boolean supportsTerminalOpen() {
        return getShell().isPresent();
    }

    /** The shell a terminal for this file system opens in. */
    default ShellControl getTerminalShellControl() {
        return getShell().orElse(null);
    }

    default boolean supportsTerminalWorkingDirectory() {
        return false;
    }

    default Optional<ShellControl> getRawShellControl() {
        return getShell();
    }

    default void chmod(FilePath file, String mode, boolean recursive) {
        throw new UnsupportedOperationException("chmod");
    }

    default void chown(FilePath file, String owner, boolean recursive) {
        throw new UnsupportedOperationException("chown");
    }

    default void chgrp(FilePath file, String group, boolean recursive) {
        throw new UnsupportedOperationException("chgrp");
    }

    default void kill() {
        close();
    }

    default void cd(FilePath directory) {}

    default boolean requiresReinit() {
        return false;
    }

    default void reinitIfNeeded() {}

    default String getFileSeparator() {
        return "/";
    }

    default FilePath makeFileSystemCompatible(FilePath path) {
        return path;
    }

    default Optional<FilePath> pwd() {
        return Optional.empty();
    }

    default FileSystem createTransferOptimizedFileSystem() {
        return this;
    }

    default long getFileSize(FilePath file) {
        return getFileInfo(file).flatMap(FileEntry::getFileSizeLong).orElse(0L);
    }

    default long getDirectorySize(FilePath directory) {
        return 0;
    }

    default void delete(FilePath file) {
        throw new UnsupportedOperationException("delete");
    }

    default void copy(FilePath source, FilePath target) {
        throw new UnsupportedOperationException("copy");
    }

    default void move(FilePath source, FilePath target) {
        throw new UnsupportedOperationException("move");
    }

    default void touch(FilePath file) {
        throw new UnsupportedOperationException("touch");
    }

    default void symbolicLink(FilePath link, FilePath target) {
        throw new UnsupportedOperationException("symbolic links");
    }

    /** Fails when the directory cannot be entered; nothing to check by default. */
    default void directoryAccessible(FilePath directory) {}

    /** The entry of one file, found in its parent's listing. */
    default Optional<FileEntry> getFileInfo(FilePath file) {
        var parent = file.getParent();
        if (parent == null) {
            return Optional.empty();
        }
        try (var s = listFiles(this, parent)) {
            return s.filter(e -> e.getPath().equals(file)).findFirst();
        }
    }

    default List<FilePath> listRoots() {
        return List.of(FilePath.of("/"));
    }

    default List<FilePath> listCommonDirectories() {
        return List.of();
    }

    /** Copies directly between the two systems when possible; false when the caller must stream. */
    default boolean writeInstantIfPossible(FileSystem source, FilePath sourceFile, FilePath target) {
        return false;
    }

    default boolean readInstantIfPossible(FilePath source, FileSystem target, FilePath targetFile) {
        return false;
    }

    /** Every entry below the directory, depth first. */
    default List<FileEntry> listFilesRecursively(FileSystem fileSystem, FilePath directory) {
        var list = new ArrayList<FileEntry>();
        List<FileEntry> entries;
        try (var s = listFiles(fileSystem, directory)) {
            entries = s.toList();
        }
        for (var e : entries) {
            list.add(e);
            if (e.getKind() == io.miraria.core.FileKind.DIRECTORY) {
                list.addAll(listFilesRecursively(fileSystem, e.getPath()));
            }
        }
        return list;
    }
}
