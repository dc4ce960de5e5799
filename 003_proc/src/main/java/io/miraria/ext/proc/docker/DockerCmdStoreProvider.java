/*
 * Registers `DockerCmdStore` under the "dockerCmd" id, which matches its JSON type name, and tells
 * the UI how to show it. It appears as a group nested under its host entry, with the docker icon
 * and its stored Docker version as information text. Its state display is fixed to success.
 */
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

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class DockerCmdStoreProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "dockerCmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(DockerCmdStore.class);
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
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // `asNeeded` casts the entry's store; returning the host entry nests the Docker group
        // under the machine it runs on.
        DockerCmdStore cmd = store.getStore().asNeeded();
        return cmd.getHost().get();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:docker_icon.svg";
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The mapping follows the persistent state, so the text changes once `listChildren` saves
        // a new version; the cast assumes that state is a `DockerCmdStore.State`.
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), o -> {
            var casted = (DockerCmdStore.State) o;
            return casted.getDockerVersion();
        });
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // A constant success state that is not derived from the store or its host.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }
}
