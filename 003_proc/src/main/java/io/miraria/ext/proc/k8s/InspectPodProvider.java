/*
 * Adds a read-only inspect action for pods. It resolves the pod's cluster and command stores,
 * reuses or starts a session on the host, and shows the kubectl describe output for the pod in a
 * read-only viewer.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FileOpener;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class InspectPodProvider implements HubLeafProvider<PodStore> {

    @Override
    public Class<PodStore> getApplicableClass() {
        return PodStore.class;
    }

    @Override
    public String getId() {
        // A fixed id, separate from the edit action's id.
        return "inspectK8sPod";
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<PodStore> ref) {
        return InspectPodAction.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<PodStore> store) {
        return AppI18n.observable("inspectPod");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<PodStore> store) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
    }

    @SuperBuilder
    @Jacksonized
    public static class InspectPodAction extends StoreAction<PodStore> {

        @Override
        public void executeImpl() {
            PodStore pod = ref.getStore();
            var cluster = pod.getCluster().getStore();
            var cmd = cluster.getCmd().getStore();
            var shell = cmd.getHost().getStore().getOrStartSession();
            // The view is scoped to the cluster's config file, context and namespace, so describe
            // looks up the pod name within that namespace.
            var view = cluster.commandView(shell);
            // No callback is given, so the output is only shown and never written back.
            FileOpener.openReadOnlyString(view.describePod(pod.getPodName()));
        }
    }
}
