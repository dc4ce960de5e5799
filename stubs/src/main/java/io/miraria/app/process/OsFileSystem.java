// Stand-in for the host application's OsFileSystem: path rules of one operating system family.
package io.miraria.app.process;

import io.miraria.core.OsType;

public abstract class OsFileSystem {

    private static final OsFileSystem WINDOWS = new Windows();
    private static final OsFileSystem UNIX = new Unix();

    public static OsFileSystem of(OsType os) {
        return os == OsType.WINDOWS ? WINDOWS : UNIX;
    }

    /** Whether a line of text looks like an absolute path on this system. */
    public abstract boolean isProbableFilePath(String text);

    private static final class Windows extends OsFileSystem {
        @Override
        public boolean isProbableFilePath(String text) {
            return text.matches("^[a-zA-Z]:\\\\[^<>\"|?*]*$") || text.matches("^\\\\\\\\[^\\\\<>\"|?*]+\\\\[^<>\"|?*]*$");
        }
    }

    private static final class Unix extends OsFileSystem {
        @Override
        public boolean isProbableFilePath(String text) {
            return (text.startsWith("/") || text.startsWith("~/")) && !text.contains("\0") && !text.contains("//");
        }
    }

    public String getFileSystemSeparator() {
        return this instanceof Windows ? "\\" : "/";
    }

    /** The path in this system's form (separators). */
    public io.miraria.core.FilePath makeFileSystemCompatible(io.miraria.core.FilePath path) {
        return this instanceof Windows ? path.toWindows() : path.toUnix();
    }
}
