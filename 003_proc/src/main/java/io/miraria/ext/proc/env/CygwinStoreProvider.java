/*
 * Registers the Cygwin store type under the id cygwin and supplies its display name, edit dialog,
 * hub state display and information line. Cygwin entries are not offered for manual scanning and
 * cannot be shared. Each entry is placed under a synthetic Shell Environments entry of its host,
 * so the hub groups all of them there.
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

public final class CygwinStoreProvider implements ShellStoreProvider {

    public String displayName(DataStoreEntry entry) {
        var data = (CygwinStore) entry.getStore();
        // The name comes from the host's display name; a host shown as Work PC yields Work PC
        // (Cygwin).
        return DataStorage.get().getStoreEntryDisplayName(data.getHost().get()) + " (Cygwin)";
    }

    public boolean shouldShowScan() {
        return false;
    }

    public DataStoreEntry getSyntheticParent(DataStoreEntry entry) {
        // Builds a group store whose parent is the same host, then asks storage for the matching
        // synthetic entry, which is created if it does not exist yet.
        var store = (CygwinStore) entry.getStore().asNeeded();
        var child = ShellEnvironmentGroupStore.builder().parent(store.getHost()).build();
        return DataStorage.get().getOrCreateNewSyntheticEntry(store.getHost().get(), "Shell Environments", child);
    }

    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // Only the location can be edited; the host comes from the current value, and bind
        // rebuilds a new store into p from the edited location.
        var vp = ((CygwinStore) p.getValue());
        var loc = new SimpleObjectProperty<>(vp.getLocation());
        return new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "Cygwin"))
                .addString(loc)
                .nonNull()
                .bind(
                        () -> CygwinStore.builder().host(vp.getHost()).location(loc.getValue()).build(),
                        p)
                .buildDialog();
    }

    public boolean isShareable(DataStoreEntry store) {
        return false;
    }

    public String getId() {
        return "cygwin";
    }

    public List<Class<?>> getStoreClasses() {
        return List.of(CygwinStore.class);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Uses the shared shell state component, which shows the state kept in
        // ShellEnvironmentStoreState.
        return new SystemStateComp(SystemStateComp.State.shellState(w));
    }

    public ObservableValue<String> informationString(StoreSection sec) {
        return StoreStateFormat.shellEnvironment(sec, true, null);
    }
}
