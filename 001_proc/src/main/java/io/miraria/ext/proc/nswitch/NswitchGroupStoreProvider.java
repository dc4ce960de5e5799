/*
 * Registers the switch group type with the hub under the same id as the store's JSON type name. It
 * also decides how a group entry is shown: a fixed success state, a toggle bound to State.showAll,
 * placement under its parent shell entry, and an ordering of child sections by port index.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.Comparator;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;

public final class NswitchGroupStoreProvider implements CountGroupStoreProvider, DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETWORK_SWITCH;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The state badge is always SUCCESS and does not depend on the wrapped entry.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        return StoreEntryComp.create(
                sec,
                StoreToggleComp.childrenToggle("showAllPorts", true, sec, store -> {
                    return ((NswitchGroupStore.State) store.getState()).isShowAll();
                }, (store, b) -> {
                    store.setState(((NswitchGroupStore.State) store.getState()).toBuilder().showAll(b).build());
                }),
                preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Places the group under the entry of its parent shell connection.
        return ((NswitchGroupStore) store.getStore().asNeeded()).getParent().get();
    }

    @Override
    public String getId() {
        return "nswitchGroup";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NswitchGroupStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "switchPort_icon.svg";
    }

    @Override
    public Comparator<StoreSection> getComparator() {
        return Comparator.comparingInt(storeSection -> {
            var port = storeSection.getWrapper().getEntry().getStore().asNeeded();
            // Sections without an index map to Integer.MIN_VALUE and sort first. For example,
            // indices null, 2 and 0 come out in the order null, 0, 2.
            return ((NswitchPortStore) port).getIndex() != null ? ((NswitchPortStore) port).getIndex() : Integer.MIN_VALUE;
        });
    }
}
