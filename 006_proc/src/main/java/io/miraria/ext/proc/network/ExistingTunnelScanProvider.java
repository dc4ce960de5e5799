package io.miraria.ext.proc.network;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.ext.proc.ssh.SshStore;

import java.time.Instant;

import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * Adds the SSH entry built during scanning, unless storage already holds an SSH store for the same
 * host and port.
 */
final class ExistingTunnelScanProvider extends ScanProvider {

    private HostDiscovery.DiscoveredHost target;
    private DataStoreEntryRef entryRef;

    ExistingTunnelScanProvider(HostDiscovery.DiscoveredHost target, DataStoreEntryRef entryRef) {
        this.target = target;
        this.entryRef = entryRef;
    }

    @Override
    public void scan(DataStoreEntry gateway, ShellControl parent) {
        // Matches on any available address of an existing SSH store containing the host plus an
        // equal port; the proxy and identity are not compared.
        var existing = DataStorage.get().getStoreEntries().stream().filter(e -> {
            var store = e.getStore();
            if (!(store instanceof SshStore s && s.getHostAddress().getAvailable().contains(target.getHost())
                    && ((SshStore) entryRef.getStore()).getPort() == s.getPort())) {
                return false;
            }

            return true;
        }).findFirst();
        if (existing.isEmpty()) {
            // The prepared entry is only added here, on finishing, not when the opportunity is
            // shown.
            DataStorage.get().addStoreEntryIfNotPresent(entryRef.get());
        } else {
            // An existing match is only touched so it counts as recently modified; its settings
            // are kept.
            existing.get().setLastModified(Instant.now());
        }
    }

    @Override
    public ScanOpportunity create(DataStoreEntry gateway, ShellControl sc) {
        var title = target.getHost() + ":" + ((SshStore) entryRef.getStore()).getPort() + (target.getName() != null
                ? " ("
                        + DataStoreFormatter.formatHostName(target.getName(), Integer.MAX_VALUE)
                        + ")"
                : "");
        return new ScanOpportunity(
                this,
                new ReadOnlyStringWrapper(title),
                false
        );
    }
}
