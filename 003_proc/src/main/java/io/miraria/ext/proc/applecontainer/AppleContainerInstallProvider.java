/*
 * Registers the "appleContainerInstall" store type and decides how an install entry looks in the
 * hub. The entry is a group whose display parent is its host shell entry. Its row carries a toggle
 * that writes the showNonRunning flag into the store's State. Its information line shows the CLI
 * version that AppleContainerInstallStore records in that same State. New stores default to the
 * local machine as their host.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class AppleContainerInstallProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "appleContainerInstall";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.APPLE_CONTAINERS;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AppleContainerInstallStore.class);
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The getter reads showNonRunning from the install's State. The setter rebuilds State
        // through toBuilder, so the recorded version and the other fields are kept while only that
        // flag changes.
        var comp = StoreToggleComp.childrenToggle(
                null,
                true,
                sec,
                w -> ((AppleContainerInstallStore.State) w.getState()).isShowNonRunning(),
                (w, s) -> {
                    w.setState(((AppleContainerInstallStore.State) w.getState())
                            .toBuilder()
                            .showNonRunning(s)
                            .build());
                });
        return StoreEntryComp.create(sec, comp, preferLarge);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // The state indicator is fixed at success and does not depend on any command result.
        return new SystemStateComp(SystemStateComp.State.SUCCESS);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // asNeeded casts to the install store, and getHost().get() resolves the host ref to its
        // entry, which becomes the parent shown in the tree.
        var ds = (AppleContainerInstallStore) store.getStore().asNeeded();
        return ds.getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), val -> {
            var state = (AppleContainerInstallStore.State) val;
            // A null version, either not yet recorded or not matched in the CLI output, yields a
            // null string; for example, version "0.5.0" gives "Container service v0.5.0".
            return state.getVersion() != null ? "Container service v" + state.getVersion() : null;
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:appleContainers_icon.png";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Only the host is set, pointing at the local entry from DataStorage; State is not set
        // here.
        return AppleContainerInstallStore.builder()
                .host(DataStorage.get().local().ref())
                .build();
    }
}
