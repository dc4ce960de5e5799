// Stand-in for the host application's DesktopHelper: opens a path in the file manager of the system a shell runs on.
package io.miraria.app.util;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FileKind;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

public final class DesktopHelper {

    private DesktopHelper() {}

    /** Opens a local directory in this machine's file manager. */
    public static void browseFile(java.nio.file.Path path) throws Exception {
        var os = OsType.ofLocal();
        var opener = os == OsType.WINDOWS ? "explorer" : os == OsType.MACOS ? "open" : "xdg-open";
        new ProcessBuilder(opener, path.toString()).inheritIO().start();
    }

    /** explorer on Windows, open on macOS, xdg-open elsewhere; a file is shown in its directory. */
    public static void browsePathRemote(ShellControl sc, FilePath path, FileKind kind) {
        var os = sc.getOsType();
        var target = kind == FileKind.DIRECTORY || os == OsType.WINDOWS ? path : path.getParent();
        var opener = os == OsType.WINDOWS ? "explorer" : os == OsType.MACOS ? "open" : "xdg-open";
        sc.command(CommandBuilder.of().add(opener).addFile(target)).execute();
    }
}
