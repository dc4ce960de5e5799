/*
 * Provides the UI and metadata for `HcloudContextStore` entries. It builds the entry component
 * with a children toggle backed by the context state's `showNonRunning` flag, shows a fixed
 * success state, and makes the owning install entry the display parent so contexts appear beneath
 * their install.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;

public final class HcloudStoreProvider implements CountGroupStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HCLOUD;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The toggle's getter and setter both cast the entry state to the context `State`. The
        // setter copies through `toBuilder`, so only `showNonRunning` changes.
        return StoreEntryComp.create(
                section,
                StoreToggleComp.childrenToggle(
                        null,
                        true,
                        section,
                        e -> ((HcloudContextStore.State) e.getState()).isShowNonRunning(),
                        (e, aBoolean) -> e.setState(((HcloudContextStore.State) e.getState()).toBuilder()
                                .showNonRunning(aBoolean)
                                .build())),
                preferLarge);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The display parent is the install entry the context store references, not a value looked
        // up in storage.
        return store.getStore().<HcloudContextStore>asNeeded().getInstall().get();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hetzner_icon.svg";
    }

    @Override
    public String getId() {
        // Same string as the `@JsonTypeName` on `HcloudContextStore`.
        return "hcloudContext";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HcloudContextStore.class);
    }
}
