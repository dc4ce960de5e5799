// Stand-in for the host application's CommandSupport: checks that a program or tool is there before it is used.
package io.miraria.app.process;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FailableSupplier;
import io.miraria.core.FilePath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class CommandSupport {

    private CommandSupport() {}

    public static Optional<FilePath> findProgram(ShellControl sc, String name) {
        return sc.view().findProgram(name);
    }

    /** Fails with an expected error naming the tool when the check says it is not there. */
    @lombok.SneakyThrows
    public static void isSupported(FailableSupplier<Boolean> check, String displayName, DataStoreEntry entry) {
        if (!check.get()) {
            throw ErrorEventFactory.expected(new UnsupportedOperationException(
                    displayName + " is not installed or not available"
                            + (entry != null ? " on " + entry.getName() : "")));
        }
    }

    /** Fails with an expected error when the executable is not on the PATH of the shell's system. */
    public static void isInPathOrThrow(ShellControl sc, String executable, String displayName, DataStoreEntry entry) {
        isSupported(() -> findProgram(sc, executable).isPresent(), displayName, entry);
    }

    /** Fails when the executable is not on this machine's PATH. */
    public static void isInLocalPathOrThrow(String displayName, String executable) {
        var path = System.getenv("PATH");
        if (path != null) {
            for (var dir : path.split(File.pathSeparator)) {
                if (dir.isBlank()) {
                    continue;
                }
                for (var name : new String[] {executable, executable + ".exe", executable + ".cmd"}) {
                    var p = Path.of(dir, name);
                    if (Files.isRegularFile(p) && Files.isExecutable(p)) {
                        return;
                    }
                }
            }
        }
        throw ErrorEventFactory.expected(
                new IllegalStateException(displayName + " executable " + executable + " not found in PATH"));
    }
}
