// Stand-in for the host application's RdpConfig: the settings of an .rdp file ("key:type:value" lines), read, combined and written.
package io.miraria.app.util;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.core.FilePath;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedMap;

import lombok.SneakyThrows;
import lombok.Value;

@Value
public class RdpConfig {

    /** One setting's type ("s" text, "i" number, "b" binary) and value. */
    @Value
    public static class TypedValue {
        String type;
        String value;

        public static TypedValue string(String value) {
            return new TypedValue("s", value);
        }
    }

    SequencedMap<String, TypedValue> content;

    public RdpConfig(Map<String, TypedValue> content) {
        this.content = new LinkedHashMap<>(content);
    }

    /** Parses the lines of an .rdp file; blank lines are skipped, any other line must read key:type:value. */
    public static RdpConfig parseContent(String text) {
        var map = new LinkedHashMap<String, TypedValue>();
        if (text != null) {
            for (var line : text.lines().map(String::strip).filter(l -> !l.isEmpty()).toList()) {
                var parts = line.split(":", 3);
                if (parts.length != 3 || parts[0].isBlank() || parts[1].isBlank()) {
                    throw ErrorEventFactory.expected(
                            new IllegalArgumentException("Invalid RDP option line \"" + line + "\", expected key:type:value"));
                }
                map.put(parts[0].strip(), new TypedValue(parts[1].strip(), parts[2]));
            }
        }
        return new RdpConfig(map);
    }

    /** Reads a local .rdp file, which Windows saves as UTF-16 with a byte order mark. */
    @SneakyThrows
    public static RdpConfig parseFile(FilePath file) {
        var bytes = Files.readAllBytes(Path.of(file.toString()));
        String text;
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
            text = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        } else if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
            text = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        } else {
            text = new String(bytes, StandardCharsets.UTF_8).replaceFirst("^\uFEFF", "");
        }
        return parseContent(text);
    }

    public Optional<TypedValue> get(String key) {
        return Optional.ofNullable(content.get(key));
    }

    /** This config with the given settings added or replaced. */
    public RdpConfig overlay(Map<String, TypedValue> values) {
        var map = new LinkedHashMap<>(content);
        map.putAll(values);
        return new RdpConfig(map);
    }

    /** The .rdp file text. */
    public String toContent() {
        var b = new StringBuilder();
        content.forEach((k, v) -> b.append(k).append(':').append(v.getType()).append(':').append(v.getValue()).append("\r\n"));
        return b.toString();
    }
}
