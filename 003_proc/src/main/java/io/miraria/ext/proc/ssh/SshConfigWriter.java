/*
 * The public builders other than teleportEntry look a store up in DataStorage and return empty
 * when it has no entry. Otherwise they build an SshConfig.HostEntry from a sanitized name, the
 * connection options, the shared options from sshOptions and a final pass of
 * dropUnusedPkcs11Option. writeSshConfig renders one such entry with toHostBlock. It then either
 * creates the config file or rewrites it with every earlier generated block removed and the new
 * one appended at the end. No state is kept between calls, and each write reads the file again.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.teleport.TshNodeStore;
import io.miraria.ext.proc.vm.VmSshStore;

import lombok.SneakyThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds "Host" blocks for ~/.ssh/config from stored connections and merges them into the user's
 * config file; every generated host name ends in "_miraria" so earlier generated blocks can be found
 * again.
 */
public final class SshConfigWriter {

    /**
     * Returns no entry for any node store; the argument is never read.
     */
    public static Optional<SshConfig.HostEntry> teleportEntry(TshNodeStore store) {
        return Optional.empty();
    }

    /**
     * HostName and Port depend on the same gateway check. With a tunnel session the entry points
     * at localhost and the local tunnel port. Otherwise it uses the effective IP and the stored
     * port, falling back to 22 when that port is null, which gives "Port 22".
     */
    public static Optional<SshConfig.HostEntry> vmSshEntry(VmSshStore<?> store) {
        var entry = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (entry.isEmpty()) {
            return Optional.empty();
        }

        var name = entry.get().getName();
        // Non-word characters become underscores so the name matches the \w+_miraria pattern used
        // when rewriting the config, e.g. "my vm-1" becomes "my_vm_1_miraria".
        name = name.replaceAll("\\W", "_") + "_miraria";

        var options = new ArrayList<KeyValue>();
        options.add(new KeyValue(
                "HostName",
                store.usesGatewayTunnelSession() ? "localhost" : store.getEffectiveIp()));
        // The username here, and the password and SSH identity below, all come from the store's
        // wrapped identity.
        options.add(new KeyValue("User", store.getIdentity().unwrap().getUsername().retrieveUsername()));
        options.add(new KeyValue(
                "Port",
                "" + (store.usesGatewayTunnelSession()
                        ? store.getLocalGatewayTunnelPort()
                        : store.getPort() != null ? store.getPort() : 22)));
        options.addAll(sshOptions(
                store.getIdentity().unwrap().getPassword(),
                store.getIdentity().unwrap().getSshIdentity()));
        // Runs after sshOptions because the identity's own options may add a PKCS11Provider line.
        SshConfigWriter.dropUnusedPkcs11Option(options);

        return Optional.of(new SshConfig.HostEntry(name, options));
    }

    /**
     * The store's raw config text acts as a template. Its single host's options are kept, only
     * Port and HostName are replaced by the store's effective values, and then the shared options
     * are appended.
     */
    public static Optional<SshConfig.HostEntry> connectionEntry(SshConnectionStore store) {
        var storeEntry = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (storeEntry.isEmpty()) {
            return Optional.empty();
        }

        var template = SshConfig.parse(store.getContent());
        // Only a single-host template can be turned into one entry; zero or several hosts yield no
        // entry.
        // The parser always adds a "*" entry; an empty one is not counted as a host.
        var hosts = template.getConfigEntries().stream()
                .filter(e -> !e.getName().equals("*") || !e.getConfig().isEmpty())
                .toList();
        if (hosts.size() != 1) {
            return Optional.empty();
        }

        var entry = storeEntry.get();
        var name = entry.getName();
        name = name.replaceAll("\\W", "_") + "_miraria";

        var templateEntry = hosts.getFirst();
        var options = new ArrayList<>(templateEntry.getConfig());
        // Each key is removed before it is added again so it appears only once. ssh uses the first
        // value it reads for an option, so a leftover template Port or HostName would otherwise
        // override the effective one.
        options.removeIf(keyValue -> keyValue.getKey().equals("Port"));
        options.add(new KeyValue("Port", "" + store.getEffectivePort()));
        options.removeIf(keyValue -> keyValue.getKey().equals("HostName"));
        options.add(new KeyValue("HostName", store.getEffectiveHostName()));
        options.addAll(sshOptions(store.getPassword(), store.getIdentityStrategy()));
        SshConfigWriter.dropUnusedPkcs11Option(options);

        return Optional.of(new SshConfig.HostEntry(name, options));
    }

    /**
     * entryFor and cloudEntry both delegate to buildEntry and differ only in the store type they
     * accept.
     */
    public static Optional<SshConfig.HostEntry> entryFor(SshStore store) {
        return buildEntry(store);
    }

    public static Optional<SshConfig.HostEntry> cloudEntry(CloudHostSshStore<?,?> store) {
        return buildEntry(store);
    }

    /**
     * HostName, User and Port come straight from the store's effective values, in that order,
     * followed by the shared options.
     */
    private static Optional<SshConfig.HostEntry> buildEntry(SshBaseStore<?> store) {
        var storeEntry = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (storeEntry.isEmpty()) {
            return Optional.empty();
        }

        var entry = storeEntry.get();
        var name = entry.getName();
        name = name.replaceAll("\\W", "_") + "_miraria";

        var options = new ArrayList<KeyValue>();
        options.add(new KeyValue("HostName", store.getEffectiveHostName()));
        options.add(new KeyValue("User", store.getUser().retrieveUsername()));
        options.add(new KeyValue("Port", store.getEffectivePort() + ""));
        options.addAll(sshOptions(store.getPassword(), store.getIdentityStrategy()));
        dropUnusedPkcs11Option(options);

        return Optional.of(new SshConfig.HostEntry(name, options));
    }

    /**
     * Every PKCS11Provider line is removed unless at least one has a value other than "none"; in
     * that case all of them are kept, "none" lines included. For example, a lone "PKCS11Provider
     * none" disappears, while "PKCS11Provider /usr/lib/p.so" stays.
     */
    private static void dropUnusedPkcs11Option(List<KeyValue> options) {
        boolean hasPkcs11 = options.stream().anyMatch(keyValue -> {
            if (keyValue.getKey().equals("PKCS11Provider") && !"none".equals(keyValue.getValue())) {
                return true;
            }

            return false;
        });
        if (!hasPkcs11) {
            options.removeIf(keyValue -> keyValue.getKey().equals("PKCS11Provider"));
        }
    }

    /**
     * Every generated entry gets four fixed options. They turn off connection multiplexing, force
     * RemoteCommand to none with IgnoreUnknown so clients that lack that keyword still parse the
     * file, and skip host key checks for localhost, which tunnelled VM entries point at.
     */
    private static List<KeyValue> sshOptions(SecretRetrievalStrategy secret, SshIdentityStrategy identity) {
        var options = new ArrayList<KeyValue>();
        options.add(new KeyValue("ControlMaster", "no"));
        options.add(new KeyValue("IgnoreUnknown", "RemoteCommand"));
        options.add(new KeyValue("RemoteCommand", "none"));
        options.add(new KeyValue("NoHostAuthenticationForLocalhost", "yes"));

        // Password authentication is turned off only for SecretNoneStrategy; any other secret
        // strategy leaves the client default in place.
        if (secret instanceof SecretNoneStrategy) {
            options.add(new KeyValue("PasswordAuthentication", "no"));
        }

        // Identity options come last, after the fixed ones.
        options.addAll(identity.configOptions());
        return options;
    }

    @SneakyThrows
    public static void writeSshConfig(SshConfig.HostEntry entry) {
        var string = entry.toHostBlock();

        // The target is always the current user's home .ssh/config, and createDirectories does
        // nothing when .ssh already exists.
        Path configFile = AppSystemInfo.ofCurrent().getUserHome().resolve(".ssh", "config");
        Files.createDirectories(configFile.getParent());
        // A new file gets only this entry (with the blank line that ends a generated block) and, off Windows, owner-only permissions, which ssh
        // requires for its config.
        if (!Files.exists(configFile)) {
            Files.writeString(configFile, string + "\n");
            if (OsType.ofLocal() != OsType.WINDOWS) {
                Files.setPosixFilePermissions(configFile, PosixFilePermissions.fromString("rw-------"));
            }
            return;
        }

        // Re-joining the lines with \n turns CRLF endings into LF and guarantees a final newline,
        // so the block pattern below, which matches only \n, works on files saved with either
        // ending.
        var contentString =
                Files.readString(configFile).lines().collect(Collectors.joining("\n")) + "\n";
        // Drops earlier generated blocks: a "Host <name>_miraria" line, indented option lines, then
        // a blank line. A block at the very end with no blank line after it does not match.
        var oldMiraRiaEntriesPattern = Pattern.compile("Host \\w+_miraria\n([ \\t]+.+\n)+\n");
        var m = oldMiraRiaEntriesPattern.matcher(contentString);
        if (m.find()) {
            // replaceAll removes every generated block wherever it sits in the file, not only the
            // first one that find located.
            contentString = m.replaceAll("");
        }
        // Trailing whitespace is trimmed and exactly one blank line is put back, so "Host a\n
        // User b\n\n\n" becomes "Host a\n  User b\n\n" before the new block is appended.
        contentString = contentString.replaceFirst("\\s+$", "") + "\n\n";

        contentString = contentString + string + "\n";
        Files.writeString(configFile, contentString);
        // Permissions are reapplied on every rewrite, not only when the file is created.
        if (OsType.ofLocal() != OsType.WINDOWS) {
            Files.setPosixFilePermissions(configFile, PosixFilePermissions.fromString("rw-------"));
        }
    }
}
