/*
 * Registers the "msys2" shell environment type with the store framework. For an Msys2Store entry
 * it supplies the store class, an edit dialog, a display name, a state widget and an information
 * string. The dialog edits only the install location and is built as a component together with a
 * SimpleValidator. Each entry hangs under a synthetic "Shell Environments" group entry of its
 * host, and entries are neither offered for scanning nor shareable.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.OptionsComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.SimpleValidator;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class Msys2StoreProvider implements ShellStoreProvider {

    @Override
    public String getId() {
        return "msys2";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(Msys2Store.class);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The validator is shared by the nonNull check and the returned dialog, so the dialog's
        // validation includes the location field.
        var validator = new SimpleValidator();
        // The cast requires the property to hold an Msys2Store, and the field starts from its
        // current location.
        var st = (Msys2Store) store.getValue();
        var prop = new SimpleObjectProperty<>(st.getLocation());
        // Each edit rebuilds the store from the original host and the edited location and writes
        // it into the store property.
        OptionsComp comp = new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "MSYS2"))
                .addString(prop)
                .nonNull(validator)
                .bind(
                        () -> Msys2Store.builder()
                                .host(st.getHost())
                                .location(prop.getValue())
                                .build(),
                        store)
                .buildComp();
        return new GuiDialog(comp, validator);
    }

    @Override
    public String displayName(DataStoreEntry t) {
        var st = (Msys2Store) t.getStore();
        // The host reference is resolved to its entry, so a host named "laptop" shows as "laptop
        // (MSYS2)".
        return DataStorage.get().getStoreEntryDisplayName(st.getHost().get()) + " (MSYS2)";
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        return new SystemStateComp(SystemStateComp.State.shellState(wrapper));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellEnvironment(section, false);
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public boolean isShareable(DataStoreEntry entry) {
        return false;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry store) {
        // The group store takes the host as its parent, and storage is asked for the "Shell
        // Environments" synthetic entry under that host entry, created when needed, so MSYS2 and
        // other environments of one host share that entry.
        var castStore = (Msys2Store) store.getStore().asNeeded();
        var provider = ShellEnvironmentGroupStore.builder().parent(castStore.getHost()).build();
        return DataStorage.get()
                .getOrCreateNewSyntheticEntry(castStore.getHost().get(), "Shell Environments", provider);
    }
}
