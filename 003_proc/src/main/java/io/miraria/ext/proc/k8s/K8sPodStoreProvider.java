/*
 * Describes how pod entries appear and behave in the store view. Visibility, the status indicator
 * and the information text all come from the pod's PodState, and each pod is displayed under its
 * cluster's entry. The entry component adds a toggle that flips the showNonRunning flag in the pod
 * state, while the visibility of non-running pods is decided by the flag in the cluster state. The
 * configuration dialog only shows the pod name.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.proc.k8s.PodStore.PodState;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

public final class K8sPodStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        PodStore s = w.getEntry().getStore().asNeeded();
        // The match is exact and case-sensitive, and a null status yields false instead of
        // throwing because the literal is the receiver.
        var shown = "Running".equals(s.getState().getPodState());
        if (shown) {
            return true;
        }
        // Non-running pods are only listed when the cluster is set to show them
        var parentShown = ((ClusterStore.ClusterState) ((ClusterStore)
                        s.getCluster().getStore())
                        .getState())
                .isShowNonRunning();
        return parentShown;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean withName) {
        return StoreEntryComp.create(
                sec,
                StoreToggleComp.childrenToggle(
                        null,
                        true,
                        sec,
                        storeEntryWrapper -> {
                            PodState s = storeEntryWrapper.getState();
                            return s.isShowNonRunning();
                        },
                        (storeEntryWrapper, aBoolean) -> {
                            // PodState is immutable, so the setter replaces the whole state with a
                            // copy that differs only in showNonRunning.
                            storeEntryWrapper.setState(((PodState)
                                            storeEntryWrapper.getState())
                                    .toBuilder()
                                    .showNonRunning(aBoolean)
                                    .build());
                        }),
                withName);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The indicator is bound to the persistent state and is re-evaluated on each change. A
        // running pod maps to SUCCESS, and anything else, including a pod that exists but is not
        // running, maps to FAILURE.
        return new SystemStateComp(BindingsHelper.map(
                w.getPersistentState(),
                o -> {
                    PodState s = (PodState) o;
                    return s.isRunning() ? SystemStateComp.State.SUCCESS : SystemStateComp.State.FAILURE;
                }));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        PodStore s = store.getStore().asNeeded();
        // The entry is displayed under the cluster entry referenced by the store rather than under
        // any other parent.
        return s.getCluster().get();
    }

    @Override
    public String getId() {
        return "k8sPod";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(PodStore.class);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        PodStore cast = store.getValue().asNeeded();
        return new OptionsBuilder()
                .name("pod")
                .description("k8sPodDescription")
                .addStaticString(cast.getPodName())
                .buildDialog();
    }

    /**
     * Shows the raw pod status string from the persistent state and updates whenever that state
     * changes.
     */
    public ObservableValue<String> informationString(StoreSection section) {
        return BindingsHelper.map(
                section.getWrapper().getPersistentState(),
                o -> {
                    PodState s = (PodState) o;
                    return s.getPodState();
                });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // Resolves to the module name followed by ":k8sPod_icon.svg".
        return getModuleName() + ":" + getId() + "_icon.svg";
    }
}
