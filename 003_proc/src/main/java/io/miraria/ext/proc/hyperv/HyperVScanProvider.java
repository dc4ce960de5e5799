/*
 * Detects Hyper-V on scanned Windows machines and adds it as a store. create skips any non-Windows
 * shell and otherwise probes for Get-VM in a short-lived PowerShell session. scan adds a
 * HyperVInstallStore under the entry and loads its VMs only when a license is present.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class HyperVScanProvider extends ScanProvider {

    @Override
    public ScanProvider.ScanOpportunity create(DataStoreEntry input, ShellControl sc) {
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        try (var pc = HyperVCommandView.toPowershell(sc).start()) {
            var view = new HyperVCommandView(pc);
            // The third argument is true when the Get-VM cmdlet is missing.
            return new ScanProvider.ScanOpportunity(this, "hyperV", !view.isAvailable(), "hyperV");
        }
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) {
        var store = HyperVInstallStore.builder().host(entry.ref()).build();
        // Returns the added or already present entry, and that entry is what gets refreshed below.
        var e = DataStorage.get().addStoreIfNotPresent(entry, "Hyper-V machines", store);
        // "net.exe session" only succeeds in an elevated shell
        if (store.hasLicense() && sc.executeSimpleBooleanCommand("net.exe session")) {
            DataStorage.get().refreshChildren(e);
        }
    }
}
