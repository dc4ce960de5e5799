package io.miraria.ext.proc.teleport;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

/**
 * Provider for the Teleport nodes that a tsh install lists; they are shown below that install.
 */
public final class TshNodeStoreProvider implements ShellStoreProvider {

    @Override
    public String getId() {
        // Same value as the JsonTypeName on TshNodeStore.
        return "tshNode";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TshNodeStore.class);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // A node is grouped under the tsh install entry it was listed from.
        return store.getStore().<TshNodeStore>asNeeded().getInstall().get();
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.SHELL;
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The state shown follows the node's shell state, as for other shell stores.
        return new SystemStateComp(SystemStateComp.State.shellState(w));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // Every node shows the same Teleport icon from the proc resources.
        return "proc:teleport_icon.png";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TELEPORT;
    }
}
