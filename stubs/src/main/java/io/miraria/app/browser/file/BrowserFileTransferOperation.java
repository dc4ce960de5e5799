// Stand-in for the host application's BrowserFileTransferOperation: copies local files or entries of one file system into a directory of another.
package io.miraria.app.browser.file;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.core.FileKind;
import io.miraria.core.FilePath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.LongConsumer;

import javafx.beans.property.BooleanProperty;
import lombok.Getter;

@Getter
public class BrowserFileTransferOperation {

    private final FileEntry target;
    private final List<FileEntry> files;
    private final List<Path> localFiles;
    private final BrowserFileTransferMode mode;
    private final boolean checkConflicts;
    private final LongConsumer progress;
    private final BooleanProperty cancelled;
    private long transferred;

    /** progress gets the number of bytes copied so far; a set cancelled flag stops before the next file. */
    public BrowserFileTransferOperation(
            FileEntry target,
            List<FileEntry> files,
            BrowserFileTransferMode mode,
            boolean checkConflicts,
            LongConsumer progress,
            BooleanProperty cancelled) {
        this(target, files, List.of(), mode, checkConflicts, progress, cancelled);
    }

    private BrowserFileTransferOperation(
            FileEntry target,
            List<FileEntry> files,
            List<Path> localFiles,
            BrowserFileTransferMode mode,
            boolean checkConflicts,
            LongConsumer progress,
            BooleanProperty cancelled) {
        this.target = target;
        this.files = files;
        this.localFiles = localFiles;
        this.mode = mode;
        this.checkConflicts = checkConflicts;
        this.progress = progress;
        this.cancelled = cancelled;
    }

    public static BrowserFileTransferOperation ofLocal(
            FileEntry target,
            List<Path> files,
            BrowserFileTransferMode mode,
            boolean checkConflicts,
            LongConsumer progress,
            BooleanProperty cancelled) {
        return new BrowserFileTransferOperation(target, List.of(), files, mode, checkConflicts, progress, cancelled);
    }

    /** Copies everything into the target directory; directories are copied with their contents. */
    public void execute() throws Exception {
        var fs = target.getFileSystem();
        for (var local : localFiles) {
            copyLocal(local, fs, target.getPath().join(local.getFileName().toString()));
        }
        for (var entry : files) {
            copyEntry(entry, fs, target.getPath().join(entry.getPath().getFileName()));
        }
    }

    private void copyLocal(Path source, FileSystem fs, FilePath dest) throws IOException {
        if (cancelled.get()) {
            return;
        }
        if (Files.isDirectory(source)) {
            fs.mkdirs(dest);
            try (var children = Files.list(source)) {
                for (var child : children.toList()) {
                    copyLocal(child, fs, dest.join(child.getFileName().toString()));
                }
            }
            return;
        }
        try (var in = Files.newInputStream(source)) {
            write(in, Files.size(source), fs, dest);
        }
    }

    private void copyEntry(FileEntry source, FileSystem fs, FilePath dest) throws IOException {
        if (cancelled.get()) {
            return;
        }
        if (source.getKind() == FileKind.DIRECTORY) {
            fs.mkdirs(dest);
            try (var children = source.getFileSystem().listFiles(source.getFileSystem(), source.getPath())) {
                for (var child : children.toList()) {
                    copyEntry(child, fs, dest.join(child.getPath().getFileName()));
                }
            }
            return;
        }
        // Read whole first: the writing side needs the size up front.
        byte[] bytes;
        try (var in = source.getFileSystem().openInput(source.getPath())) {
            bytes = in.readAllBytes();
        }
        write(new ByteArrayInputStream(bytes), bytes.length, fs, dest);
    }

    private void write(InputStream in, long size, FileSystem fs, FilePath dest) throws IOException {
        if (checkConflicts && fs.fileExists(dest)) {
            throw ErrorEventFactory.expected(new IOException("Target file " + dest + " already exists"));
        }
        try (var out = fs.openOutput(dest, size)) {
            transferred += in.transferTo(out);
        }
        progress.accept(transferred);
    }
}
