/*
 * Registers the Hyper-V install store type under the id hyperVInstall and sets how its entries
 * look in the hub. The entry is shown as a group nested under its host, with a success indicator
 * that never changes and an information line based on the hyperV license feature. A toggle reads
 * and writes the showNonRunning flag in HyperVInstallStore.State, replacing the immutable state
 * with a copy made through toBuilder.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.comp.Comp;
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
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.StoreStateFormat;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class HyperVInstallProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HYPERV;
    }

    /**
     * The getter reads the stored flag. The setter copies the current state with only
     * showNonRunning changed and stores the copy, so other state fields such as version are kept.
     */
    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        var toggleComp = StoreToggleComp.childrenToggle(
                null,
                true,
                section,
                store -> {
                    var s = (HyperVInstallStore.State) store.getState();
                    return s.isShowNonRunning();
                },
                (store, aBoolean) -> {
                    var s = (HyperVInstallStore.State) store.getState();
                    store.setState(s.toBuilder().showNonRunning(aBoolean).build());
                });

        return StoreEntryComp.create(section, toggleComp, preferLarge);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hyperv_icon.svg";
    }

    @Override
    public String getId() {
        return "hyperVInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HyperVInstallStore.class);
    }

    /**
     * Always shows success, whatever the wrapper's entry.
     */
    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    /**
     * Resolves the host reference of the install store, so the install is listed under the machine
     * that runs it.
     */
    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = store.getStore().<HyperVInstallStore>asNeeded();
        return s.getHost().get();
    }

    /**
     * Formats the text once per call and wraps it in a property that is not bound to anything, so
     * it does not update on its own.
     */
    @Override
    public ObservableValue<String> informationString(StoreSection w) {
        var s = new StoreStateFormat(
                List.of(LicenseProvider.get().getFeature("hyperV")), "Hyper-V Host Compute Service")
                .format();
        return new SimpleStringProperty(s);
    }
}
