/*
 * Connects CygwinStore to the app's store handling: naming, grouping, the edit dialog and state
 * display. An entry is named after its host entry with " (Cygwin)" appended. It is placed under a
 * synthetic "Shell Environments" entry that is created on demand for the host. The edit dialog
 * exposes only the install location, and the host is carried over unchanged from the store being
 * edited.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.Comp;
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

public final class CygwinStoreProvider implements ShellStoreProvider {

    @Override
    public String displayName(DataStoreEntry store) {
        // If the host is shown as "Local Machine", this gives "Local Machine (Cygwin)".
        var cs = ((CygwinStore) store.getStore());
        return DataStorage.get().getStoreEntryDisplayName(cs.getHost().get())
                + " (Cygwin)";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry store) {
        // asNeeded yields the store as a CygwinStore. Storage then returns the host's synthetic
        // "Shell Environments" entry, creating it with a ShellEnvironmentsStore for that host when
        // it does not exist.
        CygwinStore cs = store.getStore().asNeeded();
        var provider = ShellEnvironmentsStore.builder().parent(cs.getHost()).build();
        return DataStorage.get().getOrCreateNewSyntheticEntry(cs.getHost().get(), "Shell Environments", provider);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> property) {
        var validator = new SimpleValidator();
        var cs = (CygwinStore) property.getValue();
        // The location is held in its own property. On each change, bind builds a whole new
        // CygwinStore that reuses the original host and writes it into the dialog property, so the
        // store value itself is never mutated.
        var location = new SimpleObjectProperty<>(cs.getLocation());
        var comp = new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "Cygwin"))
                .addString(location)
                .nonNull(validator)
                .bind(() -> CygwinStore.builder().host(cs.getHost()).location(location.getValue()).build(), property)
                .buildComp();
        return new GuiDialog(comp, validator);
    }

    @Override
    public boolean isShareable(DataStoreEntry store) {
        return false;
    }

    @Override
    public String getId() {
        // The same string as the JsonTypeName on CygwinStore.
        return "cygwin";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(CygwinStore.class);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // The status indicator is derived from the shell state held by the wrapped entry.
        return new SystemStateComp(SystemStateComp.State.shellState(wrapper));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Formats the shell environment information of the section for display.
        return StoreStateFormat.shellEnvironment(section, true);
    }
}
