package io.miraria.ext.proc.wsl;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

/**
 * Provider for the WSL distributions group that WslScanProvider adds below a host.
 */
public class WslCmdStoreProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "wslCmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WslCmdStore.class);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        // A group entry, listed as holding the distributions below it.
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:wsl_icon.svg";
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // The entry must hold a WslCmdStore. It is shown below the host it was added for.
        var cmd = (WslCmdStore) entry.getStore().asNeeded();
        return cmd.getHost().get();
    }
}
