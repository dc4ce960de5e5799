/*
 * Reads OpenSSH client configuration into ordered host entries, turns option lists into ssh
 * command-line arguments, and writes entries back out as config text. read starts from a given
 * file or the user config and calls collectEntries, which parses each file and recurses into its
 * Include targets before adding that file's own entries, so included hosts come first. A visited
 * set stops include loops. parseLines groups options under each Host line, and every parsed file
 * contributes exactly one "*" entry, which getGlobalEntry relies on. HostEntry keeps options in
 * file order, and lookups return the first matching key.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.ConnectionFileSystem;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.CustomPkcs11LibraryStrategy;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.ssh.YubikeyPivStrategy;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;

/**
 * Parses an ssh config and optionally prints it
 */
@Value
@AllArgsConstructor
public class SshConfig {

    /**
     * Each value loses one pair of surrounding quotes and has its inner quotes backslash-escaped.
     * IdentityFile, PKCS11Provider and User become -i, -I and -l unless the value is none, and
     * every other key becomes one -o argument. For example, Port 22 gives -o Port="22", while
     * IdentityFile none gives -o IdentityFile="none".
     */
    public static CommandBuilder toCommandArgs(List<KeyValue> entries) {
        var cmd = CommandBuilder.of();
        for (KeyValue entry : entries) {
            String processedValue = entry.getValue();
            if (processedValue.startsWith("\"") && processedValue.endsWith("\"")) {
                processedValue = processedValue.substring(1, processedValue.length() - 1);
            }

            // Turns a"b into a\"b, so the value survives being wrapped in double quotes below.
            var escaped = processedValue.replaceAll("\"", "\\\\\"");

            if (entry.getKey().equalsIgnoreCase("IdentityFile") && !"none".equals(escaped)) {
                cmd.add("-i").addQuoted(escaped);
            } else if (entry.getKey().equalsIgnoreCase("PKCS11Provider") && !"none".equals(escaped)) {
                cmd.add("-I").addQuoted(escaped);
            } else if (entry.getKey().equalsIgnoreCase("User") && !"none".equals(escaped)) {
                cmd.add("-l").addQuoted(escaped);
            } else {
                var formatted = entry.getKey() + "=\"" + escaped + "\"";
                cmd.add("-o").add(formatted);
            }
        }
        return cmd;
    }

    /**
     * The choice is made from the local OS type, not the shell's.
     */
    public static CommandBuilder configFileArgs(ShellControl sc, FilePath file) {
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return CommandBuilder.of().add("-F").addFile(file);
        }

        // On Windows, for user homes with spaces, the config file is passed relative to the user home
        var sshConfig = AppSystemInfo.ofCurrent().getUserHome();
        // Only files inside a home path containing a space take this route. The shell's working
        // directory is changed to the home as a side effect, and the relative path depends on it,
        // so commands using these arguments must run in this same shell.
        if (sshConfig.toString().contains(" ") && file.asLocalPath().startsWith(sshConfig)) {
            var rel = sshConfig.relativize(file.asLocalPath());
            sc.view().cd(FilePath.of(sshConfig));
            return CommandBuilder.of().add("-F").addFile(rel);
        } else {
            return CommandBuilder.of().add("-F").addFile(file);
        }
    }

    /**
     * IdentityFile takes precedence over PKCS11Provider, and only the first value of each key is
     * consulted; surrounding quotes are stripped from the file path. A provider value containing
     * "ykcs" selects YubikeyPivStrategy, and any other value is treated as a library path.
     */
    public static Optional<SshIdentityStrategy> getIdentityStrategy(HostEntry e) {
        var file = e.getValueOr("IdentityFile", null);
        if (file != null) {
            var fileValue = file;
            if (fileValue.startsWith("\"") && fileValue.endsWith("\"")) {
                fileValue = fileValue.substring(1, fileValue.length() - 1);
            }
            return Optional.of(new KeyFileStrategy(
                    ContextualFileReference.of(fileValue), new SecretPromptStrategy()));
        }

        var pkcs11 = e.getValueOr("PKCS11Provider", null);
        if (pkcs11 != null) {
            var strategy = pkcs11.contains("ykcs") ? new YubikeyPivStrategy() : new CustomPkcs11LibraryStrategy(FilePath.of(pkcs11));
            return Optional.of(strategy);
        }

        return Optional.empty();
    }

    public static FilePath getUserConfigPath(ShellControl sc) {
        return sc.view().userHome()
                .join(".ssh", "config");
    }

    public static FilePath getSystemConfigPath(ShellControl sc) {
        // On Windows the system file sits under the directory held in the programdata variable;
        // everywhere else the fixed path below is used.
        if (sc.getOsType() == OsType.WINDOWS) {
            var programData = sc.view().getEnvironmentVariable("programdata");
            return FilePath.of(programData).join("ssh", "ssh_config");
        }

        return FilePath.of("/etc/ssh/ssh_config");
    }

    /**
     * A null file means the user config. Includes are already resolved into the entries, so the
     * result carries an empty include list.
     */
    public static SshConfig read(ShellControl sc, FilePath configFile) {
        if (configFile == null) {
            configFile = getUserConfigPath(sc);
        }
        var entries = new ArrayList<HostEntry>();
        collectEntries(entries, sc, configFile, new HashSet<>());
        // Entries whose ProxyCommand contains "tsh", and entries named with the "_miraria" suffix,
        // are dropped from the result.
        entries.removeIf(e -> e.getValueOr("ProxyCommand", "").contains("tsh"));
        entries.removeIf(e -> e.getName().endsWith("_miraria"));
        // An empty result still gets one bare "*" entry with no options.
        if (entries.isEmpty()) {
            entries.add(new HostEntry("*", List.of()));
        }

        return new SshConfig(entries, List.of());
    }

    /**
     * Marking the file as visited before reading it means a self-include or an include cycle
     * returns at once instead of recursing without end.
     */
    private static void collectEntries(List<HostEntry> entries, ShellControl sc, FilePath configFile, Set<FilePath> visited) {
        if (visited.contains(configFile)) {
            return;
        }

        visited.add(configFile);
        var fs = OsFileSystem.of(sc.getOsType());
        var compatible = fs.makeFileSystemCompatible(configFile);
        // A path that the shell's file system would rewrite is not in that system's form, so it is
        // skipped rather than read.
        if (!compatible.equals(configFile)) {
            return;
        }



        // A missing file reads as empty text, which still parses to a single optionless "*" entry
        // that joins the list.
        var text = sc.view().fileExists(configFile) ? sc.view().readTextFile(configFile) : "";
        var data = parse(text);
        for (var include : data.rawIncludes) {
            for (var f : resolveIncludes(sc, configFile, include)) {
                collectEntries(entries, sc, f, visited);
            }
        }
        entries.addAll(data.getConfigEntries());
    }

    /**
     * Tries in turn the path as written (after ~ or leading-dot handling), a wildcard in the file
     * name, the path relative to the including file's directory, and finally whitespace-separated
     * names. A wildcard ends the search at its step even when nothing matches; if no step finds
     * anything, the result is an empty list.
     */
    private static List<FilePath> resolveIncludes(ShellControl sc, FilePath parent, String s) {
        var ff = FilePath.of(s);
        if (s.startsWith("~")) {
            ff = ff.resolveTildeHome(sc.view().userHome());
        } else if (s.startsWith(".")) {
            // Only the leading dot is dropped, and the remainder is joined onto the including
            // file's directory.
            ff = parent.getParent().join(s.substring(1));
        }
        if (sc.view().fileExists(ff)) {
            return List.of(ff);
        }

        // Only the last path component may hold a wildcard; the directory part is used literally.
        if (ff.getFileName().contains("*")) {
            var fileName = ff.getFileName();
            // The pattern's directory: as given when absolute, else next to the including file
            var f = ff.isAbsolute() ? ff.getParent() : parent.getParent().join(ff.getParent() != null ? ff.getParent().toString() : "");
            if (!sc.view().directoryExists(f)) {
                return List.of();
            }

            // The listing is not expanded by a shell, so its names are matched against the pattern, in sorted order as ssh does
            var glob = java.nio.file.FileSystems.getDefault().getPathMatcher("glob:" + fileName);
            var files = new ArrayList<FilePath>();
            try (var matched = sc.getShellDialect().listFiles(new ConnectionFileSystem(sc), sc, f.toString(),true)) {
                matched.filter(fileEntry -> glob.matches(java.nio.file.Path.of(fileEntry.getPath().getFileName()))).forEach(fileEntry -> {
                    files.add(fileEntry.getPath());
                });
            }
            files.sort(java.util.Comparator.comparing(FilePath::toString));
            return files;
        }

        // A plain relative name that did not exist as given is looked up next to the including
        // file.
        var relativeTo = parent.getParent().join(ff.toString());
        if (sc.view().fileExists(relativeTo)) {
            return List.of(relativeTo);
        }

        // Sometimes ssh config can contain multiple config files separated by space and not by wildcard
        var splitFiles = ff.toString().split("\\s+");
        // A single token means nothing matched. Otherwise each token, such as a.conf and b.conf
        // from "a.conf b.conf", is resolved on its own by the same rules.
        if (splitFiles.length == 1) {
            return List.of();
        }

        var structuredFiles = new ArrayList<FilePath>();
        for (String sp : splitFiles) {
            structuredFiles.addAll(resolveIncludes(sc, parent, sp));
        }
        return structuredFiles;
    }

    /**
     * Null input is handled as empty text, which gives a config with just an empty "*" entry.
     */
    @SneakyThrows
    public static SshConfig parse(String s) {
        if (s == null) {
            return parse("");
        }

        try (var r = new StringReader(s); var br = new BufferedReader(r)) {
            return parseLines(br);
        }
    }

    @SneakyThrows
    private static SshConfig parseLines(BufferedReader br) {
        var entries = new ArrayList<HostEntry>();
        var rawIncludes = new ArrayList<String>();

        // Options before the first Host line belong to "*". This starting value is also why every
        // parsed file ends up with a "*" entry.
        List<String> potentialHosts = List.of("*");
        var segmentConfig = new ArrayList<KeyValue>();
        String line;
        while ((line = br.readLine()) != null) {
            var processedLine = line.strip();
            if (processedLine.isEmpty() || processedLine.startsWith("#")) {
                continue;
            }

            // Splits at the first =, space or tab: "Port=22" gives Port and 22, and "Host a b"
            // gives Host and "a b". A line with no separator, such as a bare keyword, is skipped.
            var lineSplit = processedLine.split("[= \t]", 2);
            if (lineSplit.length <= 1) {
                continue;
            }

            for (int i = 0; i < lineSplit.length; i++) {
                lineSplit[i] = lineSplit[i].strip();
            }

            if (lineSplit[0].equalsIgnoreCase("Host")) {
                // A Host line closes the previous block by attaching its options to every name of
                // that block. The new line may list several names, and each name gets its own
                // entry.
                for (String h : potentialHosts) {
                    addHostEntry(entries, h, segmentConfig);
                }
                potentialHosts = Arrays.stream(lineSplit[1].split("\\s+")).toList();
                // Clearing is safe because addHostEntry copies or appends these options and does
                // not keep this list.
                segmentConfig.clear();
            } else if (lineSplit[0].equalsIgnoreCase("Include")) {
                // Include lines are gathered wherever they appear, regardless of the Host block
                // they sit in, and the caller resolves them later.
                rawIncludes.add(lineSplit[1]);
            } else {
                segmentConfig.add(new KeyValue(lineSplit[0], lineSplit[1]));
            }
        }
        // The last block has no following Host line, so it is flushed here.
        for (String h : potentialHosts) {
            addHostEntry(entries, h, segmentConfig);
        }

        // This cannot throw, because "*" gets an entry either at the first Host line or in the
        // flush above.
        var global = entries.stream().filter(hostEntry -> hostEntry.getName().equals("*")).findFirst().orElseThrow();
        // An empty global section is moved to the back
        if (global.getConfig().isEmpty()) {
            entries.remove(global);
            entries.add(global);
        }
        return new SshConfig(entries, rawIncludes);
    }

    /**
     * Names are matched exactly and case-sensitively. A repeated Host name has its options
     * appended to the earlier entry instead of getting a second entry.
     */
    private static void addHostEntry(List<HostEntry> entries, String potentialHost, List<KeyValue> segmentConfig) {
        var ex = entries.stream()
                .filter(hostEntry -> hostEntry.getName().equals(potentialHost))
                .findFirst();
        if (ex.isPresent()) {
            ex.get().getConfig().addAll(segmentConfig);
        } else {
            entries.add(new HostEntry(potentialHost, new ArrayList<>(segmentConfig)));
        }
    }

    /**
     * Host entries in order, possibly including several "*" entries when read across included
     * files.
     */
    private final List<HostEntry> configEntries;
    /**
     * Include arguments exactly as written, not yet resolved; empty for configs built by read.
     */
    private final List<String> rawIncludes;

    public SshConfig(HostEntry entry) {
        this(List.of(entry), List.of());
    }

    /**
     * Each block already ends in a newline, so joining with another newline leaves a blank line
     * between blocks. Entries equal by value to the first "*" entry are left out here. Example:
     * entry web with Port 22 plus an empty global gives "Host web\n    Port 22\n\n".
     */
    public String toConfigString() {
        var global = getGlobalEntry();
        // First, add all regular entries
        var regularEntries = configEntries.stream()
                .filter(hostEntry -> !hostEntry.equals(global))
                .toList();
        var base = regularEntries.stream()
                .map(HostEntry::toHostBlock)
                .collect(Collectors.joining("\n")) + "\n";

        // Finally, add the global section, regardless of where it was previously
        if (!global.getConfig().isEmpty()) {
            base += global.toHostBlock() + "\n";
        }

        return base;
    }

    /**
     * The entry lists are copied, so edits to the copy leave this config unchanged, but the
     * KeyValue objects themselves are shared.
     */
    public SshConfig copy() {
        var entries = new ArrayList<HostEntry>();
        entries.addAll(configEntries.stream().map(hostEntry -> hostEntry.copy()).toList());
        var includes = new ArrayList<String>();
        includes.addAll(rawIncludes);
        return new SshConfig(entries, includes);

    }

    /**
     * Name comparison ignores case but does no pattern matching, so a host covered only by a
     * wildcard block returns empty.
     */
    public Optional<HostEntry> findEntry(String name) {
        return configEntries.stream()
                .filter(e -> e.getName().equalsIgnoreCase(name))
                .findFirst();
    }

    /**
     * Takes each entry's first ProxyJump value, skips entries without one, and removes duplicates
     * while keeping first-seen order.
     */
    public List<String> getProxyJumps() {
        return configEntries.stream()
                .map(e -> e.getValueOr("ProxyJump", null))
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    /**
     * Returns the first "*" entry and throws NoSuchElementException when there is none.
     */
    public HostEntry getGlobalEntry() {
        return configEntries.stream()
                .filter(hostEntry -> hostEntry.getName().equals("*"))
                .findFirst()
                .orElseThrow();
    }

    /**
     * Equality covers both the name and the options, and toConfigString's filter depends on that.
     */
    @Value
    public static final class HostEntry {

        public static HostEntryBuilder builder() {
            return new HostEntryBuilder();
        }

        @JsonProperty("name")
        private final String name;

        @JsonProperty("config")
        private final List<KeyValue> config;

        /**
         * Drops options with a null key or value and always builds a fresh mutable ArrayList,
         * which addHostEntry needs because it appends to getConfig().
         */
        public HostEntry(String name, List<KeyValue> config) {
            this.name = name;
            this.config = config.stream()
                    .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        public HostEntry copy() {
            return new HostEntry(name, new ArrayList<>(config));
        }

        /**
         * Only a value equal to yes, in any case, is true; a missing key counts as No.
         */
        public boolean getBoolean(String name) {
            return getValueOr(name, "No").equalsIgnoreCase("yes");
        }

        public boolean hasKey(String name) {
            return config.stream().anyMatch(c -> c.getKey().equalsIgnoreCase(name));
        }

        /**
         * Keys match case-insensitively, and the first matching option wins even if the key
         * appears again later.
         */
        public String getValueOr(String name, String other) {
            return config.stream()
                    .filter(c -> c.getKey().equalsIgnoreCase(name))
                    .findFirst()
                    .map(KeyValue::getValue)
                    .orElse(other);
        }

        /**
         * Names containing !, * or ? count as patterns rather than literal host names.
         */
        boolean isPattern() {
            return name.contains("!") || name.contains("*") || name.contains("?");
        }

        private String buildBody() {
            return config.stream()
                    .map(entry -> {
                        // Only IdentityFile values (exact key case) that contain a space or tab
                        // and no quote of their own get quoted. For example, IdentityFile C:\My
                        // Keys\id becomes IdentityFile "C:\My Keys\id".
                        var needsQuotes = entry.getKey().equals("IdentityFile")
                                && !entry.getValue().contains("\"")
                                && (entry.getValue().contains(" ") || entry.getValue().contains("\t"));
                        var q = needsQuotes ? "\"" : "";
                        return entry.getKey() + " " + q + entry.getValue() + q;
                    })
                    .collect(Collectors.joining("\n"));
        }

        public String getBody() {
            return buildBody();
        }

        /**
         * Indents each option by four spaces under a Host line: name web with Port 22 gives "Host
         * web\n    Port 22\n", and an entry with no options gives "Host web\n\n".
         */
        public String toHostBlock() {
            var output = buildBody();
            var indented = output.lines()
                    .map(s -> "    " + s)
                    .collect(Collectors.joining("\n"));
            return "Host %s\n%s\n".formatted(name, indented);
        }

        /**
         * build goes through the filtering constructor, so built entries get the same null
         * filtering and mutable list.
         */
        public static class HostEntryBuilder {

            private String name;
            private List<KeyValue> config;

            HostEntryBuilder() {}

            @JsonProperty("name")
            public HostEntryBuilder name(String name) {
                this.name = name;
                return this;
            }

            @JsonProperty("config")
            public HostEntryBuilder config(List<KeyValue> config) {
                this.config = config;
                return this;
            }

            public HostEntry build() {
                return new HostEntry(name, config);
            }

            @Override
            public String toString() {
                return "SshConfig.HostEntry.HostEntryBuilder(name=" + name + ", config=" + config + ")";
            }
        }
    }
}
