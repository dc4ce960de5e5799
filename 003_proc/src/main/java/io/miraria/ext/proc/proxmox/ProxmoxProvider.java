/*
 * Plugs host-level stores into the app as a group of entries: on each child refresh it asks the
 * store for its fixed services and adds them as child entries, pulling their display parents to
 * the lowest order index. The UI pieces read the entry's persistent state rather than the store
 * itself. A toggle flips the state's showNonRunning flag. The information line pairs a license
 * feature with the reported version. Every cast to ProxmoxStore here relies on getStoreClasses
 * naming that class alone.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.StoreStateFormat;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class ProxmoxProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public void onChildrenRefresh(DataStoreEntry entry) {
        // asNeeded plus the cast assume the entry's store is a ProxmoxStore, which is the only
        // class listed in getStoreClasses.
        var store = entry.getStore().asNeeded();
        // Fixed services are rebuilt from the store on each refresh, so the set of children
        // follows whatever createFixedServices returns at that moment.
        var hostService = ((ProxmoxStore) store);
        var serviceProviders = hostService.createFixedServices();
        serviceProviders.forEach(ref -> {
            // Each service is keyed under this entry by its name, so a second refresh hands the
            // same name and store to addStoreIfNotPresent again instead of building a separate
            // path.
            var hostServiceEntry = DataStorage.get().addStoreIfNotPresent(
                    entry, ref.get().getName(), ref.get().getStore());

            var inDisplayParent = DataStorage.get().getDefaultDisplayParent(hostServiceEntry);
            if (inDisplayParent.isPresent()) {
                // Integer.MIN_VALUE is the lowest possible order index, which places the service's
                // display parent at the extreme of any ordering by that index; an empty Optional
                // just skips the reordering.
                inDisplayParent.orElseThrow().setOrderIndex(Integer.MIN_VALUE);
            }
        });
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The getter and setter both cast the wrapper state to ProxmoxStore.State, so any other
        // state type here throws ClassCastException.
        var toggle = StoreToggleComp.childrenToggle(
                null,
                true,
                sec,
                w -> ((ProxmoxStore.State) w.getState()).isShowNonRunning(),
                (w, v) -> {
                    // The state is replaced, not mutated: toBuilder copies every other field and
                    // only showNonRunning changes, so the toggle cannot reset unrelated state.
                    w.setState(((ProxmoxStore.State) w.getState())
                            .toBuilder()
                            .showNonRunning(v)
                            .build());
                });
        return StoreEntryComp.create(sec, toggle, preferLarge);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The indicator is fixed at SUCCESS and ignores the wrapper, so it never reflects a failed
        // or unreachable host.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = (ProxmoxStore) store.getStore().asNeeded();
        // The host reference is unwrapped with get(), so the entry is shown beneath the host entry
        // it was created for.
        return s.getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Our string property is not backed by the store, but by the state
        var state = section.getWrapper().getPersistentState();
        return BindingsHelper.map(state, s -> {
            var state2 = (ProxmoxStore.State) s;
            // The enterprise flag only chooses which license feature name is shown; e.g.
            // isEnterprise true with version "8.1" formats the "proxmoxEnterprise" feature
            // together with "8.1".
            var feature = state2.isEnterprise()
                    ? LicenseProvider.get().getFeature("proxmoxEnterprise")
                    : LicenseProvider.get().getFeature("proxmox");
            return new StoreStateFormat(List.of(feature), state2.getPveVersion()).format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // Built as module name, a colon, then the id plus "_icon.svg", so the id here becomes
        // "proxmox_icon.svg".
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public String getId() {
        return "proxmox";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ProxmoxStore.class);
    }
}
