/*
 * Groups the inspect and edit pod actions under one major branch on pod entries, with its own
 * label and Kubernetes icon.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class PodActionsProvider implements HubBranchProvider<PodStore> {

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<PodStore> store) {
        // New provider instances are built on each call, with inspect listed before edit. The same
        // children are returned for every pod.
        return List.of(new InspectPodProvider(), new EditPodProvider());
    }

    @Override
    public Class<PodStore> getApplicableClass() {
        return PodStore.class;
    }

    @Override
    public boolean isMajor() {
        // Major like the add-cluster action, so the branch is shown prominently rather than tucked
        // away.
        return true;
    }


    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<PodStore> store) {
        return AppI18n.observable("k8sPodActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<PodStore> store) {return new LabelGraphic.IconGraphic("mdi2k-kubernetes");}
}
