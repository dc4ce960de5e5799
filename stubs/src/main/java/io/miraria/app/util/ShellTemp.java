// Stand-in for the host application's ShellTemp: the application's directories below a shell's temp directory.
package io.miraria.app.util;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import lombok.SneakyThrows;

public final class ShellTemp {

    private ShellTemp() {}

    public static void checkTempDirectory(ShellControl sc) {
        if (sc.getSystemTemporaryDirectory() == null) {
            throw ErrorEventFactory.expected(
                    new IllegalStateException("No usable temporary directory was found on the system"));
        }
    }

    /** Creates (if needed) and returns miraria/PARTS… below the shell's temp directory. */
    @SneakyThrows
    public static FilePath getSubDirectory(ShellControl sc, String... parts) {
        var dir = sc.getSystemTemporaryDirectory().join("miraria").join(parts);
        sc.command(sc.getShellDialect().getMkdirsCommand(dir.toString())).execute();
        return dir;
    }
}
