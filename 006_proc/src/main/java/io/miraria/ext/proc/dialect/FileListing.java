/*
 * Lists file entries on a shell by building a find-based shell pipeline that prints one line per
 * path with pipe-separated fields: name, link text, time, size, permissions, uid and gid. The
 * variant depends on whether stat exists, which is cached per source store id, on whether find
 * takes -printf, and on the OS type. In the stat variants a line holds the dereferenced record, a
 * ';', then the path's own record. The lines are streamed through FileEntryReader and parsed by
 * parseLsLine, which builds a link target from the first record.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.LinkFileEntry;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FileInfo;
import io.miraria.core.FileKind;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class FileListing {

    /**
     * SimpleDateFormat is not thread-safe, yet this instance is shared by all listings. The
     * HH pattern reads the 24-hour clock that stat prints.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.", Locale.US);

    /**
     * Field order is 0 name, 1 link text, 2 time, 3 size, 4 permissions, 5 uid, 6 gid; split with
     * -1 keeps trailing empty fields. For example the find fallback line "a|a||1.0K|f||" gives
     * seven fields, no time, no owner, and kind FILE.
     */
    private static FileEntry parseLsLine(String parent, FileSystem fs, String ls, FileEntry linkTarget, boolean link) {
        if (ls == null) {
            return null;
        }

        var split = ls.split("\\|", -1);
        if (split.length < 7) {
            return null;
        }

        // An empty time stays null; an unparseable one becomes EPOCH instead of dropping the line.
        Instant time = null;
        if (!split[2].isEmpty()) {
            try {
                synchronized (DATE_FORMAT) {
                    time = DATE_FORMAT.parse(split[2]).toInstant();
                }
            } catch (Exception e) {
                time = Instant.EPOCH;
            }
        }

        // A non-numeric uid or gid drops the whole line.
        Integer uid = null;
        if (!split[5].isEmpty()) {
            try {
                uid = Integer.parseInt(split[5]);
            } catch (Exception e) {
                return null;
            }
        }

        Integer gid = null;
        if (!split[6].isEmpty()) {
            try {
                gid = Integer.parseInt(split[6]);
            } catch (Exception e) {
                return null;
            }
        }

        // The first character picks the kind, and the rest is kept as the permission string only
        // when it is not blank.
        var perm = split[4];
        var hasOwner = !perm.substring(1).isBlank();
        var unix = new FileInfo.Unix(hasOwner ? perm.substring(1) : null, uid, null, gid, null);
        var kind = switch (perm.charAt(0)) {
            case 'd' -> FileKind.DIRECTORY;
            case 'l' -> FileKind.LINK;
            case 's', 'p' -> FileKind.OTHER;
            default -> FileKind.FILE;
        };
        // Link kinds are accepted only when link is true.
        if (!link && kind == FileKind.LINK) {
            return null;
        }

        // Size is kept only for files, with commas and spaces removed.
        String sizeInB =
                kind == FileKind.FILE ? split[3].replaceAll("[, ]", "") : null;
        if (kind == FileKind.LINK) {
            var linkSplit = split[1];
            var name = split[0];
            // Handles the quoted form 'a' -> 'b' by removing the first and last character of each
            // side, giving name "a" and destination "b"; a link to itself is dropped.
            if (linkSplit.contains(" -> ")) {
                name = linkSplit
                        .split(" -> ")[0]
                        .substring(1)
                        .substring(
                                0,
                                linkSplit.split(" -> ")[0].length() - 2);
                var dest = linkSplit.split(" -> ")[1];
                if (name.equals(dest)) {
                    return null;
                }

                // Strip the quotes around the link destination
                linkSplit = dest.substring(1).substring(0, dest.length() - 2);
            }

            if (name.isEmpty()) {
                return null;
            }

            // A destination of "." maps to the parent, and relative destinations are resolved
            // against the parent directory.
            var resolved = linkSplit.equals(".") ? parent : linkSplit;
            var link2 = FilePath.of(resolved).isAbsolute()
                    ? resolved
                    : FilePath.of(parent, resolved).toString();
            // The target's path is set to the resolved destination and wrapped in a LinkFileEntry;
            // without a target the link is listed as a plain file with no size.
            if (linkTarget != null) {
                linkTarget.setPath(FilePath.of(link2));
                return new LinkFileEntry(
                        fs,
                        FilePath.of(name),
                        time,
                        null,
                        unix,
                        linkTarget);
            }
            return new FileEntry(fs, FilePath.of(name), time, null, unix, FileKind.FILE);
        }

        var file = split[0];
        if (file.isEmpty()) {
            return null;
        }
        return new FileEntry(fs, FilePath.of(file), time, sizeInB, unix, kind);
    }

    /**
     * Shared across calls and keyed by source store id; shells without a source id probe every
     * time.
     */
    private static final Map<UUID, Boolean> statAvailableCache = new ConcurrentHashMap<>();

    /**
     * Lists file entries either for a single directory including the dir itself or for the children within a directory
     */
    public static Stream<FileEntry> listFiles(FileSystem fs, ShellControl pc, FilePath dir, boolean includeRoot) {
        // includeRoot true uses -maxdepth 1 and later skips the first output line, leaving the
        // children; false uses -maxdepth 0, leaving only the directory's own entry.
        var maxDepth = includeRoot ? 1 : 0;
        var normalizedDir = dir.removeTrailingSlash();
        var sep = "|";
        boolean statExec;
        if (pc.getSourceStoreId().isEmpty()) {
            statExec = pc.view().findProgram("stat").isPresent();
        } else {
            var cached = statAvailableCache.get(pc.getSourceStoreId().get());
            if (cached != null) {
                statExec = cached;
            } else {
                statExec = pc.view().findProgram("stat").isPresent();
                statAvailableCache.put(pc.getSourceStoreId().get(), statExec);
            }
        }
        String cmd;
        // The probe runs find with -printf. Without it, a shell loop builds each line from the
        // path, du -h size and a one-letter type. With it, -printf gives %l as unquoted link text
        // and a time truncated to minutes. Both forms print one record per line with no ';', so
        // links come out as plain entries.
        if (!statExec) {
            var findExists = pc.command(CommandBuilder.of().add("find", ".", "-maxdepth", "0", "-printf", "%p"))
                    .executeAndCheck();
            var useFindFallback = !findExists;
            cmd = useFindFallback
                    ? "find " + pc.getShellDialect().fileArgument(normalizedDir) + " -maxdepth " + maxDepth
                            + " | while read -r file;do " + "(echo \"$file|$file||\"" + ";"
                            + "test -f \"$file\" && du -h \"$file\" | cut -f1 || echo 0" + ";"
                            + "echo \"|\"; "
                            + "test -L \"$file\" && echo \"l\" || (test -d \"$file\" && echo \"d\") || echo \"f\"; "
                            + "echo \"||\")| tr -d '\\n'; echo \"\"; done"
                    : "find " + pc.getShellDialect().fileArgument(normalizedDir) + " -maxdepth " + maxDepth + " -printf \""
                            + "%p" + sep
                            + "%l" + sep
                            + "%CY-%Cm-%Cd %CH:%CM:00.0" + sep
                            + "%s" + sep
                            + "%M" + sep
                            + "%U" + sep
                            + "%G" + "\\n\"";
        } else if (pc.getOsType() != OsType.MACOS && pc.getOsType() != OsType.BSD) {
            // Solaris replaces -maxdepth with a prune expression. Each path gets a stat -L record
            // ending in ';', with its newline removed, then its own record; the trailing true
            // keeps the loop going when stat fails.
            var wrapper = pc.getOsType() == OsType.SOLARIS
                    ? "find " + pc.getShellDialect().fileArgument(includeRoot ? normalizedDir.toDirectory() + "." : normalizedDir.toString()) + " ! -name . -type d -prune -o -type f"
                    : "find " + pc.getShellDialect().fileArgument(normalizedDir) + " -maxdepth " + maxDepth;
            // %n file name
            cmd = wrapper
                    + " |while read -r file; do stat -L -c '%n" + sep + "%N" + sep + "%y" + sep + "%s"
                    + sep + "%A" + sep + "%u" + sep + "%g;' \"$file\" | tr -d '\\n'; "
                    + "stat -c '%n" + sep + "%N" + sep + "%y" + sep + "%s" + sep + "%A" + sep + "%u"
                    + sep + "%g' \"$file\"; true; done";
        } else {
            // macOS and BSD use stat -f with -t for the time format; both records end in ';', and
            // split drops the trailing empty part.
            cmd = "find " + pc.getShellDialect().fileArgument(normalizedDir) + " -maxdepth " + maxDepth
                    + " |while read -r file; do stat -L -t \"%Y-%m-%d %H:%M:%S.\" -f \"%N" + sep + "%Y" + sep + "%Sc"
                    + sep + "%z"
                    + sep + "%Sp" + sep + "%u" + sep
                    + "%g;\" \"$file\" | tr -d '\\n'; " + "stat -t \"%Y-%m-%d %H:%M:%S.\" -f \"%N" + sep + "%Y" + sep
                    + "%Sc" + sep + "%z" + sep + "%Sp" + sep + "%u"
                    + sep + "%g;\" \"$file\"; true; done";
        }

        var ext = pc.command(cmd).start();
        // Skip the line of the listed directory itself
        var skipLines = includeRoot && pc.getOsType() != OsType.SOLARIS ? 1 : 0;
        var fileReader = new FileEntryReader(
                ext,
                s -> {
                    // With two parts, the first is the dereferenced record, parsed with link false
                    // as the target; a failed stat -L leaves only the path's own record.
                    var splitLink = s.split(";");
                    var link = splitLink.length > 1 ? splitLink[0] : null;
                    var normal = splitLink.length > 1 ? splitLink[1] : splitLink[0];
                    var linked = parseLsLine(dir.toString(), fs, link, null, false);
                    return parseLsLine(dir.toString(), fs, normal, linked, true);
                },
                skipLines);
        Iterable<FileEntry> iterable = () -> fileReader;
        // The stream is sequential, and closing it closes the reader, which drains output that is
        // still pending.
        return StreamSupport.stream(iterable.spliterator(), false).onClose(() -> fileReader.close());
    }
}
