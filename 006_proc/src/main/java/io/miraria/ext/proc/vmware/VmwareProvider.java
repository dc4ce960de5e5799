/*
 * Registers VMware installations as group entries whose child VMs sit under them, and whose own
 * entry is displayed under the installation's host entry. The custom entry adds a toggle that
 * stores in InstallationState whether non-running machines are shown. The information string shows
 * the licensed vmware feature with the installation version once a product name is known, and the
 * icon comes from the installation type.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.StoreStateFormat;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class VmwareProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VMWARE;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The getter reads showNonRunning, and the setter writes back a rebuilt state in which
        // only that flag changes.
        var toggle = StoreToggleComp.childrenToggle(
                null,
                true,
                sec,
                s -> ((VmwareInstallation.InstallationState) s.getState()).isShowNonRunning(),
                (s, shown) -> {
                    s.setState(((VmwareInstallation.InstallationState) s.getState()).toBuilder()
                            .showNonRunning(shown)
                            .build());
                });
        return StoreEntryComp.create(sec, toggle, preferLarge);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Always shows success, whatever the persistent state holds.
        return new SystemStateComp(BindingsHelper.map(w.getPersistentState(), o -> SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // asNeeded casts the store, so this provider expects only VmwareInstallation entries.
        VmwareInstallation s = entry.getStore().asNeeded();
        return s.getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return BindingsHelper.map(section.getWrapper().getPersistentState(), o -> {
            VmwareInstallation.InstallationState c = (VmwareInstallation.InstallationState) o;
            // Until refreshInstallationState has stored a product name, no information string is
            // shown.
            if (c.getInstallationName() == null) {
                return null;
            }

            return new StoreStateFormat(
                            List.of(LicenseProvider.get().getFeature("vmware")), c.getInstallationVersion())
                    .format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // A null store yields no icon instead of failing on the cast.
        if (store == null) {
            return null;
        }

        VmwareInstallation s = store.asNeeded();
        return s.getInstallationType().getIconFileName();
    }

    @Override
    public String getId() {
        return "vmwareInstallation";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VmwareInstallation.class);
    }
}
