// Stand-in for the host application's FilePath: a path value on any system (local or remote), kept as text.
package io.miraria.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class FilePath {

    private final String value;

    /** JSON holds the path text. */
    @com.fasterxml.jackson.annotation.JsonCreator
    private FilePath(String value) {
        this.value = value;
    }

    public static FilePath of(String first, String... more) {
        if (first == null) {
            return null;
        }
        var p = new FilePath(first);
        return more.length > 0 ? p.join(more) : p;
    }

    @com.fasterxml.jackson.annotation.JsonCreator
    private static FilePath ofSaved(String value) {
        return of(value);
    }

    public static FilePath of(Path path) {
        return path != null ? new FilePath(path.toString()) : null;
    }

    /** Null for null or blank text. */
    public static FilePath parse(String s) {
        return s != null && !s.isBlank() ? new FilePath(s.strip()) : null;
    }

    /** The same path with forward slashes. */
    public FilePath toUnix() {
        return new FilePath(value.replace('\\', '/'));
    }

    private boolean usesBackslash() {
        return value.contains("\\") && !value.contains("/");
    }

    private String separator() {
        return usesBackslash() ? "\\" : "/";
    }

    public FilePath join(String... parts) {
        var sb = new StringBuilder(removeTrailingSlash().value);
        for (var part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            var p = part.replaceAll("^[/\\\\]+", "");
            if (sb.length() == 0 || !(sb.toString().endsWith("/") || sb.toString().endsWith("\\"))) {
                sb.append(separator());
            }
            sb.append(p);
        }
        return new FilePath(sb.toString());
    }

    public boolean isAbsolute() {
        return value.startsWith("/") || value.startsWith("\\\\") || value.startsWith("~")
                || value.matches("^[a-zA-Z]:([/\\\\].*)?$");
    }

    public FilePath removeTrailingSlash() {
        if (value.length() <= 1 || value.matches("^[a-zA-Z]:[/\\\\]$")) {
            return this;
        }
        return value.endsWith("/") || value.endsWith("\\")
                ? new FilePath(value.substring(0, value.length() - 1))
                : this;
    }

    public FilePath toDirectory() {
        return value.endsWith("/") || value.endsWith("\\") ? this : new FilePath(value + separator());
    }

    public List<String> split() {
        return new ArrayList<>(Arrays.stream(value.split("[/\\\\]")).filter(s -> !s.isEmpty()).toList());
    }

    public String getFileName() {
        var parts = split();
        return parts.isEmpty() ? "" : parts.getLast();
    }

    /** The path without the file name's extension ("/tmp/a.sh" gives "/tmp/a"). */
    public FilePath getBaseName() {
        var name = getFileName();
        var dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return this;
        }
        var s = removeTrailingSlash().value;
        return new FilePath(s.substring(0, s.length() - (name.length() - dot)));
    }

    public FilePath getParent() {
        var s = removeTrailingSlash().value;
        var i = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (i < 0) {
            return null;
        }
        if (i == 0) {
            return s.length() > 1 ? new FilePath(s.substring(0, 1)) : null;
        }
        return new FilePath(s.substring(0, i + (s.substring(0, i).matches("^[a-zA-Z]:$") ? 1 : 0)));
    }

    public Path asLocalPath() {
        return Path.of(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilePath f && Objects.equals(value, f.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /** Also the saved form (JSON: the path text). */
    @Override
    @com.fasterxml.jackson.annotation.JsonValue
    public String toString() {
        return value;
    }

    /** The same path with backslashes. */
    public FilePath toWindows() {
        return new FilePath(value.replace('/', '\\'));
    }

    /** "/" for Unix paths, "C:\\" for drive paths, the path itself when it has no root. */
    public FilePath getRoot() {
        if (value.startsWith("/")) {
            return new FilePath("/");
        }
        if (value.matches("^[a-zA-Z]:([/\\\\].*)?$")) {
            return new FilePath(value.substring(0, 2) + (usesBackslash() || value.length() == 2 ? "\\" : "/"));
        }
        return this;
    }

    public boolean isRoot() {
        return value.equals("/") || value.matches("^[a-zA-Z]:[/\\\\]?$");
    }

    /** Whether the path text begins with the given text. */
    public boolean startsWith(String prefix) {
        return value.startsWith(prefix);
    }

    public boolean startsWith(FilePath other) {
        var a = split();
        var b = other.split();
        return a.size() >= b.size() && a.subList(0, b.size()).equals(b)
                && (isAbsolute() == other.isAbsolute());
    }

    /** This path relative to the given parent ("/a/b/c" relative to "/a" is "b/c"). */
    public FilePath relativize(FilePath parent) {
        var a = split();
        var b = parent.split();
        if (!startsWith(parent)) {
            return this;
        }
        return new FilePath(String.join(separator(), a.subList(b.size(), a.size())));
    }

    /** A path starting with "~" resolved against the given home directory. */
    public FilePath resolveTildeHome(FilePath home) {
        if (value.equals("~")) {
            return home;
        }
        if (value.startsWith("~/") || value.startsWith("~\\")) {
            return home.join(value.substring(2));
        }
        return this;
    }
}
