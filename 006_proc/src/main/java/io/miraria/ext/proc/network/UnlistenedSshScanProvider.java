package io.miraria.ext.proc.network;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;

import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * Placeholder for a discovered host where no configured port answered; it creates nothing.
 */
final class UnlistenedSshScanProvider extends ScanProvider {

    private HostDiscovery.DiscoveredHost target;

    UnlistenedSshScanProvider(HostDiscovery.DiscoveredHost target) {
        this.target = target;
    }

    @Override
    public void scan(DataStoreEntry gateway, ShellControl parent) {}

    @Override
    public ScanOpportunity create(DataStoreEntry gateway, ShellControl sc) {
        // Name is formatted without a length limit; the suffix marks the host as unreachable over
        // SSH.
        var title = target.getHost() + (target.getName() != null
                ? " (" + DataStoreFormatter.formatHostName(target.getName(), Integer.MAX_VALUE) + ")"
                : "") + " - " +AppI18n.get("noListeningSshServer");
        // Always disabled, so the overlay lists it but never selects it.
        return new ScanOpportunity(
                this,
                new ReadOnlyStringWrapper(title),
                true
        );
    }
}
