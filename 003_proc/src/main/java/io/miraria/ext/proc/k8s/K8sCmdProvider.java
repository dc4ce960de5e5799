/*
 * Presents kubectl entries in the store hub, with each entry shown under its host shell. The green
 * or red badge and the version label both come from the K8sCmdState that the store writes while
 * listing its children.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class K8sCmdProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Maps the state to a badge: reachable true is SUCCESS, false is FAILURE, null is OTHER.
        var badge = new SystemStateComp(
                BindingsHelper.map(
                        w.getPersistentState(),
                        o -> {
                            var state = (K8sCmdStore.K8sCmdState) o;
                            if (state.getReachable() != null) {
                                return state.getReachable()
                                        ? SystemStateComp.State.SUCCESS
                                        : SystemStateComp.State.FAILURE;
                            }
                            return SystemStateComp.State.OTHER;
                        }));
        return badge;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var casted = (K8sCmdStore) store.getStore().asNeeded();
        // Kubectl entries are always shown under the shell host they run on.
        return casted.getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return BindingsHelper.map(
                section.getWrapper().getPersistentState(),
                p -> {
                    var state = (K8sCmdStore.K8sCmdState) p;
                    // The label is the kubectl client version, and it stays empty until a listing
                    // has recorded one.
                    if (state.getK8sVersion() == null) {
                        return null;
                    }
                    return state.getK8sVersion();
                });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // Uses the cluster provider's icon so kubectl entries and clusters look alike.
        return "proc:k8sCluster_icon.svg";
    }

    @Override
    public String getId() {
        return "k8sCmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(K8sCmdStore.class);
    }
}
