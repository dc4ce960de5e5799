package io.miraria.ext.proc.netbird;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * Provider for the profiles of a Netbird install, shown as groups below it.
 */
public final class NetbirdProfileStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETBIRD;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The children toggle reads and writes showOffline on the profile state.
        var toggle = StoreToggleComp.childrenToggle(
                null,
                true,
                sec,
                o -> ((NetbirdProfileStore.State) o.getState()).isShowOffline(),
                (store, aBoolean) -> store.setState(((NetbirdProfileStore.State) store.getState())
                        .toBuilder()
                        .showOffline(aBoolean)
                        .build()));
        return StoreEntryComp.create(sec, toggle, preferLarge);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Always shown as success; no state of the profile is checked.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        // Shown as a group, so the profile holds entries below it rather than opening anything
        // itself.
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Shown below its install entry, which the store must reference.
        return store.getStore().<NetbirdProfileStore>asNeeded().getInstall().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Follows the persistent state, so the text updates when the API or the active flag
        // changes.
        return BindingsHelper.map(section.getWrapper().getPersistentState(), o -> {
            var state = (NetbirdProfileStore.State) o;
            // The active label appears only on the active profile.
            return new StoreStateFormat(List.of(), state.getApi(), state.isActive() ? AppI18n.get("active") : null)
                    .format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:netbird_icon.svg";
    }

    @Override
    public String getId() {
        // Same value as the JsonTypeName on NetbirdProfileStore.
        return "netbirdProfile";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NetbirdProfileStore.class);
    }
}
