/*
 * Supplies the display and metadata for Docker context entries: a toggle bound to showNonRunning,
 * a status light from reachable, the description as info text, and the command entry as display
 * parent. Each lambda casts to DockerComposeContextStore.DockerContextStoreState, so it assumes
 * the entry holds that state type. The id and store class tie this provider to entries persisted
 * as dockerContext.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class DockerStoreProvider2 implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean withName) {
        // Toggle for showing containers that are not running
        return StoreEntryComp.create(
                section,
                StoreToggleComp.childrenToggle(
                    null,
                    true,
                    section,
                    v -> {
                        return ((DockerComposeContextStore.DockerContextStoreState) v.getState()).isShowNonRunning();
                    },
                    (v, b) -> {
                        // Writing goes through toBuilder, so description, reachable and current
                        // survive a toggle change.
                        v.setState(
                            ((DockerComposeContextStore.DockerContextStoreState) v.getState()).toBuilder()
                                .showNonRunning(b)
                                .build());
                    }), withName);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Maps reachable on each state change: null shows OTHER, true shows SUCCESS and false
        // shows FAILURE, matching the values listChildren writes.
        return new SystemStateComp(BindingsHelper.map(w.getPersistentState(), s -> {
            var state = (DockerComposeContextStore.DockerContextStoreState) s;
            if (state.getReachable() == null) {
                return SystemStateComp.State.OTHER;
            } else if (state.getReachable()) {
                return SystemStateComp.State.SUCCESS;
            } else {
                return SystemStateComp.State.FAILURE;
            }
        }));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // The display parent is the entry that the context's cmd reference resolves to.
        return ((DockerComposeContextStore) entry.getStore().asNeeded())
            .getCmd()
            .get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // Follows the persistent state and yields its stored description, which may be null.
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), s -> {
            var state = (DockerComposeContextStore.DockerContextStoreState) s;
            return state.getDescription();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:docker_icon.svg";
    }

    @Override
    public String getId() {
        // Matches the JsonTypeName on the store class.
        return "dockerContext";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(DockerComposeContextStore.class);
    }
}
