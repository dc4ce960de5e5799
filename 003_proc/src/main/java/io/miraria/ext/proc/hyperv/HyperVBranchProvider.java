/*
 * Supplies the major "VM actions" branch in the hub for Hyper-V VM entries, with a localized name,
 * an icon and a fixed set of child actions: start, stop, pause, restart and copy IP.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;
import io.miraria.ext.proc.vm.VmCopyIpActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class HyperVBranchProvider implements HubBranchProvider<HyperVVmStore> {

    /**
     * Returns true for every VM, whatever the entry.
     */
    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<HyperVVmStore> store) {
        return AppI18n.observable("vmActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<HyperVVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<HyperVVmStore> getApplicableClass() {
        return HyperVVmStore.class;
    }

    /**
     * Builds new provider instances on each call, in a fixed order that is the order the actions
     * are listed in the branch; List.of makes the returned list immutable.
     */
    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<HyperVVmStore> store) {
        return List.of(
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StorePauseActionProvider(),
                new StoreRestartActionProvider(),
                new VmCopyIpActionProvider()
        );
    }
}
