// Stand-in for the host application's BrowserFileSystemHelper: file entries for paths of a file system.
package io.miraria.app.browser.file;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.core.FileKind;
import io.miraria.core.FilePath;

public final class BrowserFileSystemHelper {

    private BrowserFileSystemHelper() {}

    /** An entry for the path, a directory when the file system has one there, else a file. */
    public static FileEntry getRemoteWrapper(FileSystem fileSystem, FilePath path) {
        var kind = fileSystem.directoryExists(path) ? FileKind.DIRECTORY : FileKind.FILE;
        return new FileEntry(fileSystem, path, null, null, null, kind);
    }
}
