/*
 * Sets up hcloud under a host entry by adding an install store that points at a config file. It
 * then refreshes the stores beneath that install store so they reflect the current config.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;

import java.nio.file.Files;
import java.nio.file.Path;

public class HcloudScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        return new ScanOpportunity(this, "hetznerCloud", false, "hcloud");
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        // Prefer a config file inside the synced data directory, otherwise use the CLI default location
        var configFile = DataStorageSyncHandler.getInstance().getDataFile(Path.of("hcloud-config.toml"));
        var inPath = Files.exists(configFile) ? FilePath.of(configFile) : FilePath.of(HcloudCommandView.getConfigPath());

        var install = HcloudInstallStore.builder()
                .host(entry.ref())
                .configFile(ContextualFileReference.of(inPath))
                .build();
        // Adds the install store under the host with the display name "Hetzner Cloud" unless one
        // is already present, then refreshes its children.
        var inst = DataStorage.get().addStoreIfNotPresent(entry, "Hetzner Cloud", install);
        DataStorage.get().refreshChildrenOrThrow(inst);
        // Only two levels are refreshed: the install store's children, then each of those
        // children's own children.
        for (var child : DataStorage.get().getStoreChildren(inst)) {
            DataStorage.get().refreshChildrenOrThrow(child);
        }
    }
}
