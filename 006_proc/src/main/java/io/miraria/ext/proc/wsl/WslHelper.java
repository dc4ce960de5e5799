/*
 * Runs the wsl tool through a shell session and parses its output, decoding it as UTF-16LE. WSL is
 * available only on a Windows session where "wsl --list" exits successfully. The version is the
 * first output line, rewritten. Distributions come from the verbose list, with container-tool
 * distributions removed.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Value;

public final class WslHelper {

    public static String queryVersion(ShellControl sc) {
        return sc.command("wsl --version")
                .withCustomCharset(StandardCharsets.UTF_16LE)
                .readStdoutIfPossible()
                .flatMap(output -> output.lines().findFirst())
                .map(output -> output.toLowerCase().replace("wsl version: ", "WSL v"))
                .orElse(null);
    }

    public static boolean isAvailable(ShellControl sc) {
        if (sc.getOsType() != OsType.WINDOWS) {
            return false;
        }

        try (var c = sc.command("wsl --list")
                .withCustomCharset(StandardCharsets.UTF_16LE)
                .start()) {
            return c.discardAndCheckExit();
        }
    }

    public static List<WslListEntry> listDistributions(ShellControl sc) {
        var listOut = sc.command("wsl -l -v").withCustomCharset(StandardCharsets.UTF_16LE)
                .readStdoutIfPossible();
        if (listOut.isEmpty()) {
            return List.of();
        }

        // skip(1) drops the header row, and blank lines are removed before splitting on
        // whitespace.
        return listOut.get().lines().skip(1).filter(l -> !l.isBlank()).map(e -> {
            var split = e.split("\\s+");
            // Lines with an extra leading column are shifted by one
            var nameIndex = split.length > 3 ? 1 : 0;
            return new WslListEntry(split[nameIndex], split[nameIndex + 1], Integer.parseInt(split[nameIndex + 2]));
        }).filter(entry -> {
            // Skip distributions that belong to container tools
            return !entry.getName().startsWith("docker-") && !entry.getName().startsWith("podman-") && !entry.getName().startsWith("rancher-");
        }).toList();
    }

    @Value
    public static class WslListEntry {

        String name;
        String state;
        int version;
    }
}
