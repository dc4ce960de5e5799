// Stand-in for the host application's PropertiesFormatsParser: reads "key SEP value" lines and "key='value'" lists into maps.
package io.miraria.app.process;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class PropertiesFormatsParser {

    private PropertiesFormatsParser() {}

    /** One entry per line that holds the separator; keys and values stripped, a value in double quotes unquoted. */
    public static Map<String, String> parse(String text, String separator) {
        var map = new LinkedHashMap<String, String>();
        text.lines().forEach(line -> {
            var i = line.indexOf(separator);
            if (i < 0) {
                return;
            }
            var value = line.substring(i + separator.length()).strip();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            map.put(line.substring(0, i).strip(), value);
        });
        return map;
    }

    /** A line of key SEP value pairs split by blanks, where a value in the quote characters may hold blanks. */
    public static Map<String, String> parseLine(String line, String separator, String quote) {
        var map = new LinkedHashMap<String, String>();
        var q = Pattern.quote(quote);
        var m = Pattern.compile("([^\\s" + q + "]+?)" + Pattern.quote(separator) + "(?:" + q + "(.*?)" + q + "|(\\S*))")
                .matcher(line);
        while (m.find()) {
            map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return map;
    }
}
