/*
 * Registers the "wsl" store type for WslInstanceStore, making it searchable by distribution name
 * and shown with its own icon. Its dialog edits only the identity, rebuilding the store from the
 * unchanged host and distribution each time, and entries are displayed under the WslCmdStore
 * entry.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public class WslStoreProvider implements ShellStoreProvider {

    @Override
    public String getId() {
        return "wsl";
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // asNeeded is cast directly, so this only works for WslInstanceStore values.
        return List.of(((WslInstanceStore) store.asNeeded()).getDistribution());
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> property) {
        var s = (WslInstanceStore) property.getValue();
        // The identity is the only editable field; host and distribution are copied from the
        // current store.
        var id = new SimpleObjectProperty<>(s.getIdentity());
        var comp = new OptionsBuilder()
                .sub(IdentityChoiceBuilder.container(id), id)
                .bind(
                        () -> {
                            // Each change rebuilds a new immutable store and writes it into the
                            // bound property.
                            return WslInstanceStore.builder()
                                    .host(s.getHost())
                                    .distribution(s.getDistribution())
                                    .identity(id.get())
                                    .build();
                        },
                        property)
                .buildDialog();
        return comp;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WslInstanceStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:wsl_icon.svg";
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var host = (WslInstanceStore) entry.getStore().asNeeded();
        // Shows the entry under its WslCmdStore entry rather than under the host machine.
        return host.getHost().get();
    }
}
