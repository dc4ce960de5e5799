/*
 * Connects cluster entries to the store hub, which a K8sCmdStore lists as children through their
 * cmd reference. Each entry's ClusterState is read for the reachability badge and the summary
 * line, and written by the show-non-running toggle. The edit dialog turns its host, config file,
 * context and namespace fields into a new ClusterStore placed in the given property. A new entry's
 * default store reuses the kubectl store already saved for the local machine, if there is one.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FilePath;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class K8sClusterProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // Passed to childrenToggle to mark this entry as the parent whose children the toggle
        // shows or hides.
        var isParent = true;
        var toggle = StoreToggleComp.childrenToggle(
                null,
                isParent,
                section,
                e -> ((ClusterStore.ClusterState) e.getState()).isShowNonRunning(),
                (e, b) -> {
                    // Replaces the state with a copy changed only in showNonRunning, so every
                    // other state field is kept.
                    e.setState(((ClusterStore.ClusterState) e.getState())
                            .toBuilder()
                            .showNonRunning(b)
                            .build());
                });
        return StoreEntryComp.create(section, toggle, preferLarge);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Maps each persistent state value to a badge: reachable true gives SUCCESS, false gives
        // FAILURE, and null (not yet known) gives OTHER.
        var badge = new SystemStateComp(BindingsHelper.map(w.getPersistentState(), o -> {
            var state = (ClusterStore.ClusterState) o;
            if (state.getReachable() != null) {
                return state.getReachable() ? SystemStateComp.State.SUCCESS : SystemStateComp.State.FAILURE;
            }
            return SystemStateComp.State.OTHER;
        }));
        return badge;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.CLUSTER;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var casted = (ClusterStore) store.getStore().asNeeded();
        // The cluster is shown under its kubectl entry; a store with no cmd has no display parent
        // and returns null.
        return casted.getCmd() != null ? casted.getCmd().get() : null;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        ClusterStore store1 = (ClusterStore) p.getValue().asNeeded();
        // The host field starts with the host of the linked kubectl store, or empty when the
        // cluster has no cmd.
        var cmdStore = store1.getCmd() != null
                ? ((K8sCmdStore) store1.getCmd().getStore()).getHost()
                : null;

        var name = new SimpleObjectProperty<DataStoreEntryRef<ShellStore>>(cmdStore);
        var context = new SimpleStringProperty(store1.getContextName());
        var namespace = new SimpleStringProperty(store1.getNamespaceName());
        var configFile = new SimpleObjectProperty<FilePath>(store1.getConfigFile() != null ? store1.getConfigFile().toAbsoluteFilePath(null) : null);

        // Config files chosen here are synced into the kubectl folder of the data directory, and
        // each synced file is named after the source file.
        var sync = ContextualFileReferenceSync.of(DataStorage.get().getDataDir().resolve("kubectl"), (p2) -> {
            return p2.getFileName().toString();
        }, () -> false);
        return new OptionsBuilder()
                .name("host")
                .description("k8sClusterHostDescription")
                .addComp(
                        StoreChoiceComp.host(
                                        name,
                                        StoreViewState.get().getAllConnectionsCategory()))
                .disable(store1.getCmd() != null)

                .name("k8sConfigLocation")
                .description("k8sConfigLocationDescription")
                .addComp(new ContextualFileReferenceChoiceComp(
                        name,
                        configFile,
                        sync,
                        List.of(),
                        (entry) -> {
                            // Restricts the file chooser to the entry picked in the host field,
                            // and to none while no host is picked.
                            return name.get() != null && entry.equals(name.get().get());
                        }
                ), configFile)

                .name("k8sClusterContext")
                .description("k8sClusterContextDescription")
                .addString(context)
                .nonNull()

                .name("k8sClusterNamespace")
                .description("k8sClusterNamespaceDescription")
                .addString(namespace)

                .bind(
                        () -> {
                            // The built store keeps the cmd of the edited store; the host field
                            // feeds only the file chooser above.
                            return ClusterStore.builder().cmd(store1.getCmd())
                                    .configFile(ContextualFileReference.of(configFile.get()))
                                    .contextName(context.getValue())
                                    .namespaceName(namespace.getValue())
                                    .build();
                        },
                        p)
                .buildDialog();
    }

    @Override
    public boolean isShareableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isShareable(DataStoreEntry store) {
        var store1 = (ClusterStore) store.getStore().asNeeded();
        // Shareable only when a config file is set and it lies inside the data directory, so a
        // file elsewhere keeps the entry unshared.
        return store1.getConfigFile() != null && store1.getConfigFile().isInDataDirectory();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Rebuilt on each change of the persistent state, and the current store is read again each
        // time.
        return BindingsHelper.map(section.getWrapper().getPersistentState(), p -> {
            var store = (ClusterStore) section.getWrapper()
                    .getEntry()
                    .getStore()
                    .asNeeded();
            var state = (ClusterStore.ClusterState) p;
            var formatted = new StoreStateFormat(
                    List.of(),
                    state.getClusterName(),
                    store.getContextName(),
                    store.getNamespaceName() != null ? store.getNamespaceName() : "default");
            return formatted.format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // With id k8sCluster this gives the module name followed by ":k8sCluster_icon.svg".
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Builds a kubectl store on the local machine only to look up a saved entry equal to it.
        var base = K8sCmdStore.builder()
                .host(DataStorage.get().local().ref())
                .build();
        var host = DataStorage.get().getStoreEntryIfPresent(base, false).orElse(null);
        // With no such entry saved, the new cluster starts with no cmd.
        return ClusterStore.builder().cmd(host != null ? host.ref() : null).build();
    }

    @Override
    public String getId() {
        return "k8sCluster";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ClusterStore.class);
    }
}
