// Stand-in for the host application's IniFile: an INI file read into its sections, each a map of keys to values.
package io.miraria.app.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.Value;

@Value
public class IniFile {

    Map<String, Map<String, String>> entries;

    @SneakyThrows
    public static IniFile load(Path file) {
        var entries = new LinkedHashMap<String, Map<String, String>>();
        Map<String, String> section = null;
        for (var line : Files.readAllLines(file)) {
            var l = line.strip();
            if (l.isEmpty() || l.startsWith("#") || l.startsWith(";")) {
                continue;
            }
            if (l.startsWith("[") && l.endsWith("]")) {
                section = entries.computeIfAbsent(l.substring(1, l.length() - 1).strip(), k -> new LinkedHashMap<>());
                continue;
            }
            var eq = l.indexOf('=');
            if (section != null && eq > 0) {
                section.put(l.substring(0, eq).strip(), l.substring(eq + 1).strip());
            }
        }
        return new IniFile(entries);
    }
}
