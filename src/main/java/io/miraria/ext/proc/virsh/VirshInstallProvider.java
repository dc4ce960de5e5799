package io.miraria.ext.proc.virsh;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

/**
 * The connection type of the "libvirt machines" entry that the scan adds below a host.
 */
public class VirshInstallProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "virshInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VirshInstallStore.class);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The entry is shown below the host it was added under.
        return ((VirshInstallStore) store.getStore()).getHost().get();
    }
}
