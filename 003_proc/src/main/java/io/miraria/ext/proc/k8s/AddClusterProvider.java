/*
 * Adds a major hub action to kubectl command stores (K8sCmdStore) that opens the creation dialog
 * for a new cluster entry under that command. The provider supplies the applicable class, label
 * and icon, and createAction wraps the chosen entry reference in an AddClusterAction. Executing
 * that action builds a ClusterStore pointing back at the reference and hands it to the store
 * creation dialog.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class AddClusterProvider implements HubLeafProvider<K8sCmdStore> {

    @Override
    public Class<K8sCmdStore> getApplicableClass() {
        return K8sCmdStore.class;
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<K8sCmdStore> ref) {
        return AddClusterAction.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<K8sCmdStore> store) {
        return AppI18n.observable("addCluster");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<K8sCmdStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-domain-plus");
    }

    /**
     * The JSON type name lets this action be written and read back by Jackson as a distinct
     * subtype, while the builder annotations let Jackson construct it through the Lombok builder.
     */
    @SuperBuilder
    @Jacksonized
    @JsonTypeName("k8sAddCluster")
    public static class AddClusterAction extends StoreAction<K8sCmdStore> {

        @Override
        public void executeImpl() {
            // Only the command reference is set here. ClusterStore.checkComplete rejects the store
            // while contextName is still null, so the context has to be chosen in the dialog.
            var cluster = ClusterStore.builder().cmd(ref).build();
            // The completion callback ignores the created entry wrapper, so nothing else runs
            // after the store is added.
            StoreCreationDialog.showCreation(
                    cluster,
                    DataStoreCreationCategory.CLUSTER,
                    storeEntryWrapper -> {},
                    true);
        }
    }
}
