package io.miraria.ext.proc.docker;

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

/**
 * Provider for DockerComposeProjectStore entries, which a context lists below itself.
 */
public final class DockerComposeProjectStoreProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "dockerComposeProject";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(DockerComposeProjectStore.class);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // The project is shown below its context's entry; the cast fails if the store is not a
        // DockerComposeProjectStore.
        return ((DockerComposeProjectStore) entry.getStore().asNeeded()).getContext().get();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:docker_icon.svg";
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Follows the persistent state: running is success, exited is failure, anything else is
        // other.
        return new SystemStateComp(BindingsHelper.map(w.getPersistentState(), s -> {
            // The cast assumes the persistent state is this store's State type.
            var state = (DockerComposeProjectStore.State) s;
            // Running is checked first, so it wins if both flags are set.
            return state.isRunning()
                    ? SystemStateComp.State.SUCCESS
                    : state.isExited() ? SystemStateComp.State.FAILURE : SystemStateComp.State.OTHER;
        }));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // Shows the state text as the store capitalizes it, updated with the persistent state.
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), s -> ((DockerComposeProjectStore.State) s).getCapitalizedState());
    }
}
