// Stand-in for the host application's ContextualFileReference: a file path saved with a connection (JSON: the path text); "~" is the home of the shell it is used in.
package io.miraria.app.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class ContextualFileReference {

    private final String path;

    private ContextualFileReference(String path) {
        this.path = path;
    }

    @JsonCreator
    public static ContextualFileReference of(String path) {
        return path != null ? new ContextualFileReference(path) : null;
    }

    public static ContextualFileReference of(FilePath path) {
        return path != null ? of(path.toString()) : null;
    }

    @JsonValue
    public String getPath() {
        return path;
    }

    /** The path for the given shell, or for this machine when there is none. */
    public FilePath toAbsoluteFilePath(ShellControl sc) {
        if (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\")) {
            var home = sc != null ? sc.view().userHome().toString() : System.getProperty("user.home");
            return FilePath.of(home + path.substring(1));
        }
        return FilePath.of(path);
    }

    /** Whether the file lies in the data directory. */
    public boolean isInDataDirectory() {
        return DataStorage.get() != null
                && toAbsoluteFilePath(null).asLocalPath().toAbsolutePath().startsWith(DataStorage.get().getDataDir());
    }

    @Override
    public String toString() {
        return path;
    }
}
