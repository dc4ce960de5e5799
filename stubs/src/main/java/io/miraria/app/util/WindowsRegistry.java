// Stand-in for the host application's WindowsRegistry: reads the Windows registry with reg.exe through a shell (Windows only).
package io.miraria.app.util;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class WindowsRegistry {

    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private final ShellControl shell;

    private WindowsRegistry(ShellControl shell) {
        this.shell = shell;
    }

    public static WindowsRegistry local() {
        return new WindowsRegistry(LocalShell.getShell());
    }

    public static WindowsRegistry ofShell(ShellControl sc) {
        return new WindowsRegistry(sc);
    }

    private static String root(int hkey) {
        return hkey == HKEY_LOCAL_MACHINE ? "HKLM" : "HKCU";
    }

    private Optional<String> query(int hkey, String key, String... args) {
        var cmd = CommandBuilder.of().add("reg", "query").addQuoted(root(hkey) + "\\" + key).add(args);
        return shell.command(cmd).readStdoutIfPossible();
    }

    public boolean keyExists(int hkey, String key) {
        return shell.command(CommandBuilder.of().add("reg", "query").addQuoted(root(hkey) + "\\" + key))
                .executeAndCheck();
    }

    /** The names of the direct sub keys. */
    public List<String> listSubKeys(int hkey, String key) {
        var prefix = root(hkey) + "\\" + key + "\\";
        var list = new ArrayList<String>();
        query(hkey, key).ifPresent(out -> out.lines().map(String::strip).forEach(l -> {
            var upper = l.toUpperCase();
            var full = upper.startsWith("HKEY_CURRENT_USER\\") ? "HKCU\\" + l.substring(18)
                    : upper.startsWith("HKEY_LOCAL_MACHINE\\") ? "HKLM\\" + l.substring(19) : l;
            if (full.regionMatches(true, 0, prefix, 0, prefix.length()) && full.length() > prefix.length()) {
                list.add(full.substring(prefix.length()));
            }
        }));
        return list;
    }

    /** The key's default value. */
    public Optional<String> readStringValueIfPresent(int hkey, String key) {
        return value(query(hkey, key, "/ve"));
    }

    public Optional<String> readStringValueIfPresent(int hkey, String key, String valueName) {
        return value(query(hkey, key, "/v", valueName));
    }

    public Optional<Integer> readIntegerValueIfPresent(int hkey, String key, String valueName) {
        return value(query(hkey, key, "/v", valueName)).map(v -> v.startsWith("0x") ? Integer.parseInt(v.substring(2), 16) : Integer.parseInt(v));
    }

    /** The values of that name anywhere below the key, one a line. */
    public Optional<String> findValuesRecursive(int hkey, String key, String valueName) {
        return query(hkey, key, "/s", "/v", valueName).map(out -> String.join("\n", out.lines()
                .map(String::strip)
                .filter(l -> l.startsWith(valueName + " "))
                .map(l -> l.replaceFirst("^\\S+\\s+REG_\\S+\\s*", ""))
                .toList()))
                .filter(s -> !s.isEmpty());
    }

    /** A key found by a search: its hive and path. */
    @lombok.Value
    public static class Key {
        int hkey;
        String key;
    }

    /** The first key below KEY (or KEY itself) that has a value whose data is exactly VALUE. */
    public Optional<Key> findKeyForEqualValueMatchRecursive(int hkey, String key, String value) {
        return query(hkey, key, "/s", "/f", value, "/d", "/e").flatMap(out -> out.lines()
                .map(String::strip)
                .filter(l -> l.toUpperCase().startsWith("HKEY_"))
                .map(l -> new Key(hkey, l.substring(l.indexOf('\\') + 1)))
                .findFirst());
    }

    // A value line reads "    Name    REG_SZ    data"
    private static Optional<String> value(Optional<String> out) {
        return out.flatMap(o -> o.lines()
                .map(String::strip)
                .filter(l -> l.contains("REG_"))
                .map(l -> l.replaceFirst("^.*?\\s+REG_\\S+\\s*", ""))
                .findFirst());
    }
}
