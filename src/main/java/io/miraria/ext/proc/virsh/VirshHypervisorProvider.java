package io.miraria.ext.proc.virsh;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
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

    /**
     * Getter and setter cast to VirshHypervisorStore.State, so the entry must carry that state
     * type. The setter replaces the state with a copy that differs only in showNonRunning.
     */
    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The domains' provider reads showNonRunning from this state.
        var toggle = StoreToggleComp.childrenToggle(
                null,
                true,
                section,
                w -> ((VirshHypervisorStore.State) w.getState()).isShowNonRunning(),
                (w, v) -> w.setState(((VirshHypervisorStore.State) w.getState())
                        .toBuilder()
                        .showNonRunning(v)
                        .build()));
        return StoreEntryComp.create(section, toggle, preferLarge);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The entry is shown below the install entry it belongs to.
        return ((VirshHypervisorStore) store.getStore()).getInstall().get();
    }
}
