/*
 * Registers the "gitForWindows" shell environment type with the store framework. For a
 * GitForWindowsStore entry it supplies the store class, an edit dialog, a display name, a state
 * widget and an information string. The dialog edits only the install location, and the host is
 * carried over from the store being edited. Each entry hangs under a synthetic "Shell
 * Environments" group entry of its host, and entries are neither offered for scanning nor
 * shareable.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class GitForWindowsStoreProvider implements ShellStoreProvider {

    @Override
    public String getId() {
        return "gitForWindows";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(GitForWindowsStore.class);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The cast requires the property to hold a GitForWindowsStore, and the text field starts
        // from that store's current location.
        var st = (GitForWindowsStore) store.getValue();
        var prop = new SimpleObjectProperty<>(st.getLocation());
        // Each edit builds a fresh store from the original host and the edited location and writes
        // it into the store property; nonNull makes the location a required field.
        return new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "Git For Windows"))
                .addString(prop)
                .nonNull()
                .bind(
                        () -> GitForWindowsStore.builder()
                                .host(st.getHost())
                                .location(prop.getValue())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public String displayName(DataStoreEntry t) {
        var st = (GitForWindowsStore) t.getStore();
        // The host reference is resolved with get() to its entry, so a host named "laptop" yields
        // "laptop (GitForWindows)".
        return DataStorage.get().getStoreEntryDisplayName(st.getHost().get()) + " (GitForWindows)";
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        return new SystemStateComp(SystemStateComp.State.shellState(wrapper));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellEnvironment(section, true, null);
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
        // The group store takes the host as its parent, and storage is asked for the synthetic
        // entry named "Shell Environments" under that host entry, created when needed, so
        // environments of one host share that entry.
        var castStore = (GitForWindowsStore) store.getStore().asNeeded();
        var group = ShellEnvironmentGroupStore.builder().parent(castStore.getHost()).build();
        return DataStorage.get()
                .getOrCreateNewSyntheticEntry(castStore.getHost().get(), "Shell Environments", group);
    }
}
