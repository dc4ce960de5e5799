// Stand-in for the host application's AppVersion: a parsed "major.minor.patch" version number.
package io.miraria.app.core;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Value;

@Value
public class AppVersion {

    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?.*");

    int major;
    int minor;
    int patch;

    // Empty for text that does not start with a version number.
    public static Optional<AppVersion> parse(String s) {
        if (s == null) {
            return Optional.empty();
        }
        var m = VERSION.matcher(s.strip());
        if (!m.matches()) {
            return Optional.empty();
        }
        return Optional.of(new AppVersion(
                Integer.parseInt(m.group(1)),
                m.group(2) != null ? Integer.parseInt(m.group(2)) : 0,
                m.group(3) != null ? Integer.parseInt(m.group(3)) : 0));
    }

    public boolean greaterThan(AppVersion other) {
        return major != other.major ? major > other.major : minor != other.minor ? minor > other.minor : patch > other.patch;
    }
}
