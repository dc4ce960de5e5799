/*
 * Adds a major hub action on a virsh install entry that opens the creation dialog for a new
 * hypervisor bound to that install.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class VirshHypervisorAddActionProvider implements HubLeafProvider<VirshInstallStore> {
    @Override
    public AbstractAction createAction(DataStoreEntryRef<VirshInstallStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshInstallStore> store) {
        return AppI18n.observable("addHypervisor");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VirshInstallStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2d-domain-plus");
    }

    @Override
    public Class<VirshInstallStore> getApplicableClass() {
        return VirshInstallStore.class;
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    /**
     * Serialized under the type name addVirshHypervisor. Executing it builds a hypervisor store
     * whose only set field is the install reference and hands it to the creation dialog, where the
     * user fills in the rest. The completion callback does nothing.
     */
    @JsonTypeName("addVirshHypervisor")
    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<VirshInstallStore> {

        @Override
        public void executeImpl() {
            var store = VirshHypervisorStore.builder().install(ref).build();
            StoreCreationDialog.showCreation(store, null, stored -> {}, true);
        }
    }
}
