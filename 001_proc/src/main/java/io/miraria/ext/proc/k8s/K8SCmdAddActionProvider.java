/*
 * Adds a hub action on kubectl command stores that opens a creation dialog for a new Kubernetes
 * cluster store. createAction wraps the chosen command entry reference in an Action. When that
 * action runs, it prefills a cluster store with the reference and the context and namespace
 * "default", then passes it to the store creation dialog under the cluster category.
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

public final class K8SCmdAddActionProvider implements HubLeafProvider<K8sCommandStore> {
    @SuperBuilder
    @Jacksonized
    @JsonTypeName("k8sAddCluster")
    public static class Action extends StoreAction<K8sCommandStore> {

        @Override
        public void executeImpl() {
            // The prefilled store leaves configFile unset, so the dialog starts without a
            // kubeconfig path. The completion callback given here does nothing with the created
            // store.
            StoreCreationDialog.showCreation(
                    null,
                    K8sClusterStore.builder()
                            .cmd(ref)
                            .contextName("default")
                            .namespaceName("default")
                            .build(),
                    DataStoreCreationCategory.CLUSTER,
                    store -> {},
                    true);
        }
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<K8sCommandStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<K8sCommandStore> store) {
        return AppI18n.observable("addCluster");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<K8sCommandStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-domain-plus");
    }

    @Override
    public Class<K8sCommandStore> getApplicableClass() {
        return K8sCommandStore.class;
    }
}
