package io.miraria.ext.proc.util;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import lombok.SneakyThrows;

/**
 * Asks a started shell for the facts that it keeps for its lifetime: its OS, temp directory and
 * OS name.
 */
public final class ShellInfoDetector {

    /**
     * CMD and every PowerShell dialect count as Windows; all other dialects are treated as POSIX
     * shells that have uname.
     */
    private static boolean isWindowsShell(ShellControl sc) {
        return sc.getShellDialect() == ShellDialects.CMD || ShellDialects.isPowershell(sc);
    }

    @SneakyThrows
    public static OsType.Any detectOsType(ShellControl sc) {
        // Checked first, so uname is never asked on a Windows shell.
        if (isWindowsShell(sc)) {
            return OsType.WINDOWS;
        }

        // A kernel name that matches none of the checks below counts as BSD. A failed uname
        // throws.
        var uname = sc.command("uname -s").readStdoutOrThrow();
        if (uname.contains("Linux")) {
            return OsType.LINUX;
        }
        if (uname.contains("Darwin")) {
            return OsType.MACOS;
        }
        if (uname.contains("SunOS")) {
            return OsType.SOLARIS;
        }
        if (uname.contains("AIX")) {
            return OsType.AIX;
        }
        return OsType.BSD;
    }

    /**
     * The system's temp directory: TEMP on Windows, else TMPDIR when it is set, else /tmp.
     */
    @SneakyThrows
    public static FilePath detectTempDirectory(ShellControl sc) {
        var windows = isWindowsShell(sc);
        // An unset or blank variable gives no text, so /tmp is used. Whitespace and the trailing
        // newline are stripped first.
        var variable = sc.command(sc.getShellDialect().getPrintVariableCommand(windows ? "TEMP" : "TMPDIR"))
                .readStdoutIfPossible()
                .map(String::strip)
                .filter(s -> !s.isEmpty())
                .orElse(null);
        return FilePath.of(variable != null ? variable : "/tmp");
    }

    /**
     * The OS name: Windows' product name, the PRETTY_NAME of /etc/os-release, else uname's.
     */
    @SneakyThrows
    public static String detectOsName(ShellControl sc) {
        if (isWindowsShell(sc)) {
            // When ver yields no output, the name is just "Windows".
            return sc.command("ver").readStdoutIfPossible().map(String::strip).orElse("Windows");
        }

        // A missing or unreadable file gives an empty text, which has no lines, so uname is asked.
        var release = sc.command("cat /etc/os-release").readStdoutIfPossible().orElse("");
        for (var line : release.lines().toList()) {
            // The first PRETTY_NAME line wins and quotes are dropped, so PRETTY_NAME="Debian
            // GNU/Linux 12" gives Debian GNU/Linux 12.
            if (line.startsWith("PRETTY_NAME=")) {
                return line.substring("PRETTY_NAME=".length()).replace("\"", "").strip();
            }
        }
        return sc.command("uname -sr").readStdoutOrThrow();
    }
}
