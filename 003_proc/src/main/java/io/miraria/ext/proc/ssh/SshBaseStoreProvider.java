/*
 * Provides the SSH-specific UI parts and session rules shared by concrete SSH store providers.
 * Each method that inspects a store casts it to SshBaseStore through asNeeded, so it expects SSH
 * stores. A singleton session is offered only when the store has tunnels or X11 forwarding. Host
 * addresses become search terms, and jump servers get a "Jump" label in the entry's extra
 * information.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.ToggleSwitchComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.SystemState;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class SshBaseStoreProvider implements SingletonSessionStoreProvider, ShellStoreProvider {

    /**
     * On Windows the toggle sits next to a button that opens the "ssh" preferences category. Other
     * systems get the bare toggle.
     */
    protected Comp<?> createSessionToggle(BooleanProperty sessionToggle) {
        var toggle = new ToggleSwitchComp(sessionToggle, null, null);
        // On Windows, the toggle gets a button that opens the SSH settings
        return OsType.ofLocal() == OsType.WINDOWS
                ? new HorizontalComp(List.of(
                                toggle,
                                Comp.hspacer(),
                                new ButtonComp(
                                                null,
                                                new FontIcon("mdomz-settings"),
                                                () -> AppPrefs.get().selectCategory("ssh"))
                                        .padding(new Insets(7))
                                        .grow(false, true)))
                        .apply(s -> ((HBox) s).setSpacing(10))
                : toggle;
    }

    protected Comp<?> createForwardX11Comp(BooleanProperty forwardX11) {
        return new ToggleSwitchComp(forwardX11, null, null);
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        // A session is only worth keeping open when it carries tunnels or X11 forwarding.
        var sshStore = (SshBaseStore<?>) store.asNeeded();
        return sshStore.hasTunnels() || sshStore.hasX11Forward();
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        // Only stores with X11 forwarding show the toggle while no session is running.
        return ((SshBaseStore<?>) store.asNeeded()).hasX11Forward();
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        return ShellStoreProvider.super.stateDisplay(w);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // Every available host address of the store can be searched for.
        return ((SshBaseStore<?>) store.asNeeded()).getHostAddress().getAvailable();
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }

    @Override
    public List<String> formatAdditionalInformation(StoreSection section, SystemState state) {
        // Jump servers are labeled "Jump". All other stores get no extra information.
        return ((SshBaseStore<?>) section.getWrapper().getStore().getValue().asNeeded()).isJumpServer()
                ? List.of("Jump")
                : List.of();
    }
}
