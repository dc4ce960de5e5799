/*
 * Offers and runs a scan that finds an RDP service on a Windows host, then adds an RDP tunnel
 * entry for it plus an Explorer application entry. create offers the scan only if four conditions
 * hold: the host is Windows, its store is a tunnel-capable host address store, no RDP tunnel
 * exists for it yet, and netstat can be found. scan then probes the standard port 3389.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;

public final class RdpScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry host, ShellControl sc) {
        if (sc.getOsType() != OsType.WINDOWS) {
            // Returning null means no scan is offered for this host.
            return null;
        }

        if (!(host.getStore() instanceof HostAddressTunnelStore)) {
            return null;
        }

        // Any existing RdpTunnelStore that already points at this host suppresses the offer, so
        // repeated scans do not propose duplicate tunnels.
        var found = DataStorage.get().getStoreEntries().stream()
                .filter(s -> s.getStore() instanceof RdpTunnelStore c && host.ref().equals(c.getTunnelHost()))
                .findAny();
        if (found.isPresent()) {
            return null;
        }

        // netstat is required because scan checks the port through RdpDesktopHelper.isPortOpen.
        var installed = sc.view().findProgram("netstat").isPresent();
        if (!installed) {
            return null;
        }

        return new ScanOpportunity(this, "rdpScan", false);
    }

    @Override
    public void scan(DataStoreEntry host, ShellControl sc) {
        var listening = RdpDesktopHelper.isPortOpen(sc, 3389);
        if (!listening) {
            return;
        }

        var store = RdpTunnelStore.builder()
                .tunnelHost(host.ref())
                .port(3389)
                .build();
        // The returned entry, new or already present, is what the Explorer store below refers to
        // as its desktop.
        var entry = DataStorage.get().addStoreIfNotPresent(host, "RDP tunnel", store);

        if (sc.getOsType() == OsType.WINDOWS) {
            // Explorer is added as an application that opens over the tunnel entry just created.
            var fe = DesktopApplicationStore.builder()
                    .desktop(entry.ref())
                    .path("explorer.exe")
                    .build();
            DataStorage.get().addStoreIfNotPresent(host, "Explorer", fe);
        }
    }
}
