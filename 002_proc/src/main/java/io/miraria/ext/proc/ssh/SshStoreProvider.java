/*
 * Abstract provider for SSH stores that supplies their hub entry view, search terms and creation
 * category. customEntryComp attaches an on/off switch to each entry and recomputes its visibility
 * from the store's tunnel and X11 settings whenever the entry wrapper's cache changes. Search
 * terms are taken from the store's host address.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.ToggleSwitchComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class SshStoreProvider implements SingletonSessionStoreProvider, ShellStoreProvider {

    protected Comp<?> toggleComp(BooleanProperty p) {
        // On Windows, a button next to the toggle opens the SSH settings
        var toggle = OsType.getLocal() == OsType.WINDOWS
                ? new HorizontalComp(List.of(
                                new ToggleSwitchComp(p, null, null),
                                Comp.hspacer(),
                                new ButtonComp(null, new FontIcon("mdomz-settings"), () -> {
                                    // The button only switches the preferences view to the "ssh"
                                    // category. It does not change the toggle state.
                                    AppPrefs.get().selectCategory("ssh");
                                }).padding(new Insets(7)).grow(false, true)))
                        .apply(struc -> ((HBox) struc.get()).setSpacing(10))
                : new ToggleSwitchComp(p, null, null);
        return toggle;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        var toggle = createToggleComp(section);
        // The binding depends on the wrapper cache, so visibility is recomputed whenever that
        // cache changes. The store is read again inside the lambda so each recomputation sees the
        // current entry.
        toggle.setCustomVisibility(Bindings.createBooleanBinding(
                () -> {
                    var store = section.getWrapper()
                            .getEntry()
                            .getStore()
                            .asNeeded();
                    // Entries shown by this provider are expected to hold SshBaseStore instances.
                    // Any other store type would fail this cast with a ClassCastException.
                    var ssh = (SshBaseStore<?>) store;
                    // For stores with tunnels, the toggle is visible only while the session is
                    // enabled. Otherwise, it is visible only when X11 forwarding is on.
                    if (ssh.hasTunnels()) {
                        return ssh.isSessionEnabled();
                    }

                    if (!ssh.hasX11Forward()) {
                        return false;
                    }

                    return true;
                },
                section.getWrapper().getCache()));
        return StoreEntryComp.create(section, toggle, preferLarge);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // Explicitly selects the ShellStoreProvider default implementation of stateDisplay.
        return ShellStoreProvider.super.stateDisplay(wrapper);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var typed = (SshBaseStore<?>) store.asNeeded();
        // Every value the host address makes available becomes a search term, so searching for any
        // of them finds this entry.
        return typed.getHostAddress().getAvailable();
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }
}
