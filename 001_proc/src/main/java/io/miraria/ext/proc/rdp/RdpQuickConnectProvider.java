/*
 * Turns quick-connect input of the form user@host[:port] into a direct RDP store and looks for an
 * already saved entry that matches it. Matching first scans usable direct stores and then usable
 * tunnel stores; in each pass the most recently accessed candidate wins. When building a new
 * store, a saved host entry whose address or name equals the typed host is linked in place of the
 * raw host name.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.action.QuickConnectProvider;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.app.ext.DataStore;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.net.URI;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

public final class RdpQuickConnectProvider implements QuickConnectProvider {
    @Override
    public String getName() {
        return "rdp";
    }

    @Override
    public boolean skipDialogIfPossible() {
        return true;
    }

    @Override
    public String getPlaceholder() {
        return "rdp user@host[:port]";
    }

    @Override
    public Optional<DataStoreEntry> findExisting(DataStore store) {
        // Only direct stores, as built by createStore, can be matched.
        if (!(store instanceof RdpDirectStore)) {
            return Optional.empty();
        }

        var rdpStore = (RdpDirectStore) store;
        var match = DataStorage.get().getStoreEntries().stream()
                .filter(dataStoreEntry -> {
                    var storeLocal = dataStoreEntry.getStore();
                    if (!dataStoreEntry.getValidity().isUsable()) {
                        return false;
                    }

                    if (!(storeLocal instanceof RdpDirectStore)) {
                        return false;
                    }

                    var localStore = (RdpDirectStore) storeLocal;
                    // The username is compared only when the input named one; without a user,
                    // entries with any username match.
                    if (rdpStore.getIdentity().unwrap().getUsername().hasUser()
                            && !Objects.equals(
                            localStore.getIdentity().unwrap().getUsername().getFixedUsername().orElse(null),
                            rdpStore.getIdentity()
                                    .unwrap()
                                    .getUsername()
                                    .getFixedUsername()
                                    .orElse(null))) {
                        return false;
                    }

                    if (!Objects.equals(localStore.getAssociatedHost(), rdpStore.getAssociatedHost())) {
                        return false;
                    }

                    if (!Objects.equals(localStore.getHost(), rdpStore.getHost())) {
                        return false;
                    }

                    // 3389 is also the value createStore fills in for a missing port, so an
                    // explicit :3389 and no port both match entries on any port, while e.g. :3390
                    // only matches entries on port 3390.
                    if (rdpStore.getPort() != 3389 && !Objects.equals(localStore.getPort(), rdpStore.getPort())) {
                        return false;
                    }

                    return true;
                })
                .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess()));
        if (match.isPresent()) {
            return match;
        }

        // Also search tunnels
        return DataStorage.get().getStoreEntries().stream()
                .filter(dataStoreEntry -> {
                    var storeLocal = dataStoreEntry.getStore();
                    if (!dataStoreEntry.getValidity().isUsable()) {
                        return false;
                    }

                    if (!(storeLocal instanceof RdpTunnelStore)) {
                        return false;
                    }

                    var localStore = (RdpTunnelStore) storeLocal;
                    // Tunnel entries may have no identity; such entries pass the username check.
                    if (rdpStore.getIdentity().unwrap().getUsername().hasUser()
                            && localStore.getIdentity() != null
                            && !Objects.equals(
                            localStore.getIdentity().unwrap().getUsername().getFixedUsername().orElse(null),
                            rdpStore.getIdentity()
                                    .unwrap()
                                    .getUsername()
                                    .getFixedUsername()
                                    .orElse(null))) {
                        return false;
                    }

                    // A tunnel is matched by its tunnel host against the input's linked host
                    // entry; the plain host name is not compared, so input without a linked entry
                    // only matches tunnels whose tunnel host is null.
                    if (!Objects.equals(localStore.getTunnelHost(), rdpStore.getAssociatedHost())) {
                        return false;
                    }

                    if (rdpStore.getPort() != 3389 && !Objects.equals(localStore.getPort(), rdpStore.getPort())) {
                        return false;
                    }

                    return true;
                })
                .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess()));
    }

    @Override
    public DataStore createStore(String input, DataStore defaultStore) {
        // Prefixing a scheme lets URI split the parts, e.g. admin@server:3390 yields user admin,
        // host server and port 3390; without @ the user is null, and a missing port (-1) becomes
        // 3389.
        var uri = URI.create("rdp://" + input);
        var user = uri.getUserInfo();
        var nameOrHost = uri.getHost();
        var port = uri.getPort() != -1 ? uri.getPort() : 3389;

        var builder = RdpDirectStore.builder()
                .build()
                .toBuilder()
                .identity(IdentityValue.of(user, new SecretNoneStrategy(), new NoIdentityStrategy()));

        // Localhost input never links to a saved entry and keeps the raw host name.
        var associatedStore = HostHelper.isLocalhost(nameOrHost)
                ? Optional.empty()
                : DataStorage.get().getStoreEntries().stream()
                .filter(entry -> {
                    var storeLocal = entry.getStore();
                    if (!entry.getValidity().isUsable()) {
                        return false;
                    }

                    if (!(storeLocal instanceof HostAddressStore)) {
                        return false;
                    }

                    var localStore = (HostAddressStore) storeLocal;
                    // A host entry matches when either its address or its display name equals the
                    // typed host.
                    if (localStore.getHostAddress().get().equals(nameOrHost) || entry.getName().equals(nameOrHost)) {
                        return true;
                    }

                    return false;
                })
                .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess()))
                .map(DataStoreEntry::ref);

        // This builder sets either a linked host entry or a manual host name, never both.
        if (associatedStore.isPresent()) {
            builder.associatedHost((DataStoreEntryRef) associatedStore.get());
        } else {
            builder.host(nameOrHost);
        }

        builder.port(port);
        return builder.build();
    }
}
