/*
 * Adds an edit action for pods. It reuses or starts a session on the command store's host, fetches
 * the pod's YAML through the cluster's kubectl view, and opens it in an editor named after the
 * entry with a .yml suffix. When edited text comes back, the user must confirm before the same
 * view applies it. Errors from applying are handled inside the callback.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FileOpener;

import java.util.UUID;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class EditPodProvider implements HubLeafProvider<PodStore> {

    @Override
    public Class<PodStore> getApplicableClass() {
        return PodStore.class;
    }

    @Override
    public String getId() {
        // Gives this action a fixed id; InspectPodProvider uses its own separate id.
        return "editK8sPod";
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<PodStore> ref) {
        return EditPodAction.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<PodStore> store) {
        return AppI18n.observable("editPod");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<PodStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-progress-wrench");
    }

    @SuperBuilder
    @Jacksonized
    public static class EditPodAction extends StoreAction<PodStore> {

        @Override
        public boolean isMutation() {
            // Marks the action as one that changes the pod, unlike the inspect action.
            return true;
        }

        @Override
        public void executeImpl() {
            PodStore pod = ref.getStore().asNeeded();
            var cmd = pod.getCluster().getStore().getCmd().getStore();
            var shell = cmd.getHost().getStore().getOrStartSession();
            // The view is captured by the editor callback, so later applies use the same shell and
            // context as the fetch.
            var view = pod.getCluster().getStore().commandView(shell);
            var content = view.getPodYaml(pod.getPodName());
            // Changes made in the editor are applied back to the pod after confirmation
            FileOpener.openString(ref.get().getName() + ".yml", UUID.randomUUID(), content, edited -> {
                var confirm = AppDialog.confirm("k8sEditPod");
                // Declining discards the edited text, and nothing is sent to the cluster.
                if (!confirm) {
                    return;
                }

                try {
                    view.applyPodYaml(edited);
                } catch (Exception ex) {
                    // Apply failures are reported through the error handler instead of being
                    // thrown out of the callback.
                    ErrorEventFactory.fromThrowable(ex).handle();
                }
            });
        }
    }
}
