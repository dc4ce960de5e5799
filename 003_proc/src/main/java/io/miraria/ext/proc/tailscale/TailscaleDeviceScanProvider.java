package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public class TailscaleDeviceScanProvider extends ScanProvider {
    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) {
        // Offers no scan from inside a Tailscale device or on a remote shell, because the CLI is
        // only run locally.
        if (entry.getStore() instanceof TailscaleDeviceStore || !shellControl.isLocal()) {
            return null;
        }

        var tailscale = new TailscaleClient(shellControl);
        // The flag passed is true when the CLI is not available.
        return new ScanOpportunity(this, "tailscaleDeviceScan", !tailscale.isInstalled(), null);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) {
        var tailscale = new TailscaleClient(shellControl);
        var installEntry = DataStorage.get()
                .addStoreIfNotPresent(entry, "Tailscale connections", TailscaleInstallStore.builder()
                        .build());
        // On Linux or when Tailscale is not running, only add the entry without refreshing it
        if (OsType.ofLocal() == OsType.LINUX || !tailscale.isRunning()) {
            return;
        }

        // Lists tailnets right away only when the OS is not Linux and Tailscale is running.
        DataStorage.get().refreshChildren(installEntry);
    }
}
