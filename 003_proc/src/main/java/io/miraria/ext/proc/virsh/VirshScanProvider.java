/*
 * Offers a libvirt scan for Linux hosts and, when run, adds a "libvirt machines" entry under the
 * scanned host entry. That child entry is added whatever the license says. Its children are
 * refreshed only when the libvirt license feature is supported and virsh can connect. create
 * decides whether the scan is offered, and whether it is enabled; scan does the work.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseProvider;
import io.miraria.core.OsType;

public final class VirshScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl control) {
        // Returning null offers no scan at all for hosts that are not Linux.
        if (control.getOsType() != OsType.LINUX) {
            return null;
        }

        var command = new VirshCommand(control);
        // The opportunity is disabled when virsh is not available on the host
        return new ScanOpportunity(
                this, "libvirt", !command.isAvailable(), "libvirt");
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl control) {
        var installStore =
                VirshHypervisorInstall.builder().host(entry.ref()).build();
        var installEntry =
                DataStorage.get().addStoreIfNotPresent(entry, "libvirt machines", installStore);

        if (LicenseProvider.get().getFeature("libvirt").isSupported()) {
            var command = new VirshCommand(control);
            if (command.canConnect()) {
                DataStorage.get().refreshChildren(installEntry);
            }
        }
    }
}
