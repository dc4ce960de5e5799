package io.miraria.ext.proc.virsh;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

/**
 * The connection type of one libvirt URI that the install entry lists.
 */
public class VirshHypervisorProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "virshHypervisor";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VirshHypervisorStore.class);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        return ((VirshHypervisorStore) store.getStore()).getInstall().get();
    }
}
