/*
 * Detects libvirt on Linux shells during a scan and registers a "libvirt machines" install entry
 * under the scanned shell. Child hypervisors are refreshed only when the libvirt license feature
 * is supported and virsh is available.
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
    public ScanOpportunity create(DataStoreEntry storeEntry, ShellControl shellControl) {
        // Non-Linux shells produce no scan opportunity at all.
        if (shellControl.getOsType() != OsType.LINUX) {
            return null;
        }

        var cmd = new VirshCommandView(shellControl);
        // The flag passed here is true when virsh cannot be run on this shell.
        return new ScanOpportunity(this, "proc.libvirt", !cmd.isRunnable(), "libvirt");
    }

    @Override
    public void scan(DataStoreEntry shellEntry, ShellControl shellControl) {
        var store = VirshInstallStore.builder().host(shellEntry.ref()).build();
        var installEntry = DataStorage.get().addStoreIfNotPresent(shellEntry, "libvirt machines", store);

        // Without license support or an available virsh, the install entry is still added but its
        // children are not refreshed.
        if (LicenseProvider.get().getFeature("libvirt").isSupported()) {
            var cmd = new VirshCommandView(shellControl);
            if (cmd.isAvailable()) {
                DataStorage.get().refreshChildren(installEntry);
            }
        }
    }
}
