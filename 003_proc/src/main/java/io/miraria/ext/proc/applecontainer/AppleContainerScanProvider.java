/*
 * Offers container discovery when a macOS shell is scanned. On scan, it adds an "Apple containers"
 * install group under the scanned entry and refreshes that group so its containers are loaded.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class AppleContainerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry parent, ShellControl shellControl) {
        // Shells on other systems get a null opportunity, so they are not offered this scan.
        if (shellControl.getOsType() != OsType.MACOS) {
            return null;
        }

        // The third argument is true when `container --help` fails, that is, when the CLI does not
        // answer on this shell.
        return new ScanOpportunity(this, "appleContainers", !new ContainerCli(shellControl).isAvailable());
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) {
        var configGroupAdded = DataStorage.get()
                .addStoreIfNotPresent(
                        entry,
                        "Apple containers",
                        AppleContainerInstallStore.builder().host(entry.ref()).build());
        // The refresh runs on the entry returned by addStoreIfNotPresent.
        DataStorage.get().refreshChildren(configGroupAdded);
    }
}
