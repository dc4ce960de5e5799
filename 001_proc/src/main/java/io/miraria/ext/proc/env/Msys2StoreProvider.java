/*
 * Registers the MSYS2 store type under the id msys2 and supplies its hub presentation. That covers
 * a shell state indicator, an environment information line, a name taken from the host, a
 * synthetic group parent and an edit dialog for the install location. Scanning is turned off for
 * these entries.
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
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(SystemStateComp.State.shellState(w));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return StoreStateFormat.shellEnvironment(sec, false, null);
    }

    @Override
    public String displayName(DataStoreEntry store) {
        // This method, getSyntheticParent and guiDialog cast the store to Msys2Store. The name is
        // the host's display name plus " (MSYS2)", so a host shown as "build-pc" gives "build-pc
        // (MSYS2)".
        var s = (Msys2Store) store.getStore();
        var entry = DataStorage.get().getStoreEntryDisplayName(s.getHost().get());
        return entry + " (MSYS2)";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry store) {
        var s = (Msys2Store) store.getStore().asNeeded();
        // The group store is built with the host as its parent. Storage is then asked for a
        // synthetic entry named "Shell Environments" under that host, and the result becomes this
        // entry's parent.
        var p = ShellEnvironmentGroupStore.builder()
                .parent(s.getHost())
                .build();
        var parent =
                DataStorage.get().getOrCreateNewSyntheticEntry(s.getHost().get(), "Shell Environments", p);
        return parent;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        Msys2Store mt = (Msys2Store) p.getValue();
        // The dialog edits only the location; the host comes from the current value and is carried
        // over unchanged.
        var location = new SimpleObjectProperty<>(mt.getLocation());

        return new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "MSYS2"))
                .addString(location)
                .nonNull()
                .bind(
                        () -> {
                            // Each edit builds a new store from the unchanged host and the edited
                            // location and writes it into p. The field is marked non-null.
                            return Msys2Store.builder()
                                    .host(mt.getHost())
                                    .location(location.getValue())
                                    .build();
                        },
                        p)
                .buildDialog();
    }
}
