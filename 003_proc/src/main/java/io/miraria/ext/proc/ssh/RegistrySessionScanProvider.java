/*
 * Imports saved SSH sessions from a Windows current-user registry key as new SSH store entries.
 * create offers a scan only when the shell is Windows and the configured key exists. scan then
 * reads each subkey's host, port, protocol, user name and key file values and skips sessions that
 * are not ssh, have no usable host, or match an existing SSH store. Each remaining session becomes
 * an entry reached through the scanned entry. The two nested subclasses only fix the registry path
 * and category name.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.LocalIdentityStore;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RegistrySessionScanProvider extends ScanProvider {

    /**
     * Path relative to HKEY_CURRENT_USER; each direct subkey is read as one saved session.
     */
    private final String registryKeyPath;
    private final String categoryName;

    public RegistrySessionScanProvider(String registryKeyPath, String categoryName) {
        this.registryKeyPath = registryKeyPath;
        this.categoryName = categoryName;
    }

    @Override
    public ScanOpportunity create(DataStoreEntry input, ShellControl sc) {
        // Non-Windows shells get no opportunity, and the registry is never queried.
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        var registry = WindowsRegistry.ofShell(sc);
        var keyExists = registry.keyExists(WindowsRegistry.HKEY_CURRENT_USER, registryKeyPath);
        if (!keyExists) {
            return null;
        }

        return new ScanOpportunity(this, categoryName, false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) {
        var registry = WindowsRegistry.ofShell(sc);
        var subKeys = registry.listSubKeys(WindowsRegistry.HKEY_CURRENT_USER, registryKeyPath);
        for (String subKey : subKeys) {
            var path = registryKeyPath + "\\" + subKey;
            // The subkey name, URL-decoded, becomes the entry name, so a subkey "My%20Server"
            // yields "My Server".
            var sessionName =
                    URLDecoder.decode(FilePath.of(path).getFileName(), StandardCharsets.UTF_8);
            // Empty strings are filtered out here and below, so an empty registry value counts the
            // same as a missing one.
            var host = registry.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, path, "HostName")
                    .filter(x -> !x.isEmpty());
            var port = registry.readIntegerValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, path, "PortNumber");
            var protocol = registry.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, path, "Protocol")
                    .filter(x -> !x.isEmpty());
            var username = registry.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, path, "UserName")
                    .filter(x -> !x.isEmpty());
            // Only the key file's base name is kept, with ".pem" appended and the directory
            // dropped, e.g. "C:\keys\web.ppk" becomes "web.pem".
            var keyFile = registry.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, path, "PublicKeyFile")
                    .filter(x -> !x.isEmpty())
                    .map((value) -> FilePath.of(value).getBaseName() + ".pem");

            // A missing Protocol value is treated as ssh; any other explicit protocol skips the
            // session.
            if (protocol.isPresent() && !protocol.get().equals("ssh")) {
                continue;
            }

            // The literal "host" is also rejected, so host.get() is safe to use from here on.
            if (host.isEmpty() || host.get().equals("host")) {
                continue;
            }

            // An existing SshStore counts as a duplicate when its available addresses contain this
            // host and its port equals this port, defaulting to 22, so a session for example.com
            // without PortNumber matches a store for example.com:22.
            var exists = DataStorage.get().getStoreEntries().stream()
                    .anyMatch(e -> e.getStore() instanceof SshStore s
                            && s.getHostAddress().getAvailable().contains(host.get())
                            && port.orElse(22) == s.getPort());
            if (exists) {
                continue;
            }

            // A password is never set, and an SSH identity is attached only when a key file was
            // found.
            var identityStore = LocalIdentityStore.builder()
                    .username(username.orElse(null))
                    .password(null)
                    .sshIdentity(keyFile.isPresent()
                            ? EncryptedValue.of(new KeyFileStrategy(ContextualFileReference.of(keyFile.get()), null))
                            : null)
                    .build();

            // The new store uses the scanned entry as its proxy, so connections go through the
            // shell that was scanned.
            var toCreate = DataStoreEntry.createNew(
                    sessionName,
                    SshStore.builder()
                            .proxy(entry.ref())
                            .host(HostAddress.of(host.orElse(null)))
                            .port(port.orElse(22))
                            .identity(IdentityValue.of(identityStore))
                            .build());
            // New entries are placed in the category of the local entry.
            toCreate.setCategoryUuid(DataStorage.get().local().getCategoryUuid());
            DataStorage.get().addStoreEntryIfNotPresent(toCreate);
        }
    }

    public static final class PuttyScanProvider extends RegistrySessionScanProvider {

        public PuttyScanProvider() {
            super("SOFTWARE\\SimonTatham\\PuTTY\\Sessions", "puttyConnections");
        }
    }

    public static final class KittyScanProvider extends RegistrySessionScanProvider {

        public KittyScanProvider() {
            super("Software\\9bis.com\\KiTTY\\Sessions", "kittyConnections");
        }
    }
}
