// Stand-in for the host application's FileEntry: one listed file, directory or link.
package io.miraria.app.ext;

import io.miraria.core.FileInfo;
import io.miraria.core.FileKind;
import io.miraria.core.FilePath;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

@Getter
public class FileEntry {

    private final FileSystem fileSystem;

    @Setter
    private FilePath path;

    private final Instant date;
    private final String size;
    private final FileInfo info;
    private final FileKind kind;

    public FileEntry(FileSystem fileSystem, FilePath path, Instant date, String size, FileInfo info, FileKind kind) {
        this.fileSystem = fileSystem;
        this.path = path;
        this.date = date;
        this.size = size;
        this.info = info;
        this.kind = kind;
    }

    @Override
    public String toString() {
        return kind + " " + path;
    }

    /** The size in bytes when it is known. */
    public java.util.Optional<Long> getFileSizeLong() {
        try {
            return size != null ? java.util.Optional.of(Long.parseLong(size.strip())) : java.util.Optional.empty();
        } catch (NumberFormatException e) {
            return java.util.Optional.empty();
        }
    }
}
