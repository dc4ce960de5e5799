/*
 * Describes a tailnet entry to the UI. It adds a children toggle bound to the State's showOffline
 * flag and shows the entry under the install entry that the store references. The information
 * string is built from the account and tailnet names plus an active marker. That binding is
 * recomputed when the persistent state or the active language changes.
 */
package io.miraria.ext.proc.tailscale;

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
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class TailscaleTailnetProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TAILSCALE;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The toggle reads showOffline from the store's State and writes changes back by
        // rebuilding the State with toBuilder, so the active flag is kept.
        var toggle = StoreToggleComp.childrenToggle(
                null,
                true,
                sec,
                o -> ((TailscaleTailnetStore.State) o.getState()).isShowOffline(),
                (store, aBoolean) -> {
                    store.setState(((TailscaleTailnetStore.State) store.getState())
                            .toBuilder()
                            .showOffline(aBoolean)
                            .build());
                });
        return StoreEntryComp.create(sec, toggle, preferLarge);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The install reference is resolved with get(), and that install entry becomes the display
        // parent.
        var casted = (TailscaleTailnetStore) store.getStore().asNeeded();
        return casted.getInstall().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        var store = (TailscaleTailnetStore)
                section.getWrapper().getEntry().getStore().asNeeded();
        return Bindings.createStringBinding(
                () -> {
                    var state = (TailscaleTailnetStore.State)
                            section.getWrapper().getPersistentState().getValue();
                    // This branch is taken when the lowercased account equals the tailnet with
                    // every dot turned into @. For example, tailnet "bob.github" becomes
                    // "bob@github", which matches account "Bob@github". The account is then shown
                    // alone. The tailnet itself is not lowercased.
                    if (store.getAccount().toLowerCase().equals(store.getTailnet().replace(".", "@"))) {
                        return new StoreStateFormat(
                                        List.of(),
                                        store.getAccount(),
                                        state.isActive() ? AppI18n.get("active") : null)
                                .format();
                    } else {
                        var accountName = store.getAccount().contains("@")
                                ? store.getAccount().substring(0, store.getAccount().indexOf("@"))
                                : store.getAccount();
                        var tailnetName =
                                store.getTailnet().startsWith(accountName + "@")
                                        && store.getTailnet().length() > accountName.length() + 1
                                        ? store.getTailnet().substring(accountName.length() + 1)
                                        : store.getTailnet();
                        return new StoreStateFormat(
                                        List.of(),
                                        accountName + "@" + tailnetName,
                                        state.isActive() ? AppI18n.get("active") : null)
                                .format();
                    }
                },
                section.getWrapper().getPersistentState(),
                AppI18n.activeLanguage());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:tailscale_icon.svg";
    }

    @Override
    public String getId() {

        return "tailscaleTailnet";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TailscaleTailnetStore.class);
    }
}
