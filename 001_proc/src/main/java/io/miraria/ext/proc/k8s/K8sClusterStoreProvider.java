/*
 * Registers the Kubernetes cluster store type with the hub, covering its list entry, status light,
 * summary text, creation dialog and sync rules. The entry component adds a toggle backed by
 * State.showNonRunning. The status and information bindings are recomputed from the entry's
 * persistent State. The creation dialog keeps host, kubeconfig path, context and namespace in
 * properties and binds them into a fresh K8sClusterStore. Picking a host finds or creates the
 * matching kubectl command entry, which becomes the store's cmd.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.comp.BaseRegionBuilder;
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

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public final class K8sClusterStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The toggle reads and writes showNonRunning through the wrapper's State and rebuilds it
        // with toBuilder, so the other state fields stay unchanged.
        var children = StoreToggleComp.childrenToggle(
                true,
                sec,
                wrapper ->
                        wrapper.getState().<K8sClusterStore.State>asNeeded().isShowNonRunning(),
                (wrapper, aBoolean) -> wrapper.setState(wrapper.getState()
                        .<K8sClusterStore.State>asNeeded()
                        .toBuilder()
                        .showNonRunning(aBoolean)
                        .build()));
        return StoreEntryComp.create(sec, children, preferLarge);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // reachable maps to three outcomes: true gives SUCCESS, false gives FAILURE, and null,
        // when no listing has set it yet, gives OTHER.
        return new SystemStateComp((ObservableValue<SystemStateComp.State>) BindingsHelper.map(w.getPersistentState(), s -> {
            var t = s.<K8sClusterStore.State>asNeeded();
            return t.getReachable() != null ? (t.getReachable() ? SystemStateComp.State.SUCCESS : SystemStateComp.State.FAILURE) : SystemStateComp.State.OTHER;
        }));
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
        var st = store.<K8sClusterStore>getStore().asNeeded();
        // The cluster is nested under its kubectl command entry in the tree, and a store without
        // cmd has no display parent.
        return st.getCmd() != null ? st.getCmd().get() : null;
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isSyncable(DataStoreEntry store) {
        var casted = store.<K8sClusterStore>getStore().asNeeded();
        // Only clusters whose kubeconfig lives in the data directory can be synced; having no
        // config file, or one stored elsewhere, returns false.
        if (casted.getConfigFile() == null) {
            return false;
        }

        if (casted.getConfigFile().isInDataDirectory()) {
            return true;
        }

        return false;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return BindingsHelper.map(section.getWrapper().getPersistentState(), s -> {
            var store = section.getWrapper().getEntry().<K8sClusterStore>getStore().asNeeded();
            var state = s.<K8sClusterStore.State>asNeeded();
            // The cluster name comes from the state, while context and namespace come from the
            // store; a null namespace is shown as default, the same value defaultStore prefills.
            var f = new StoreStateFormat(
                    List.of(),
                    state.getClusterName(),
                    store.getContextName(),
                    store.getNamespaceName() != null ? store.getNamespaceName() : "default");
            return f.format();
        });
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> p) {
        var store = p.getValue().<K8sClusterStore>asNeeded();

        // host and hostEntry start from an existing cmd, so editing a store shows its current
        // host; for a new store both start as null.
        var host = new SimpleObjectProperty<>(
                store.getCmd() != null
                        ? store.getCmd().getStore().getHost()
                        : null);
        var hostEntry = new SimpleObjectProperty<>(
                store.getCmd() != null
                        ? store.getCmd().get()
                        : null);
        // createdEntry holds only an entry this dialog added itself, and the listener compares
        // against it, so a command entry that already existed in storage is never deleted on a
        // host switch.
        var createdEntry = new SimpleObjectProperty<DataStoreEntry>();
        // Replace the kubectl command entry whenever another host is chosen
        host.addListener((ChangeListener<DataStoreEntryRef<ShellStore>>) (observable, oldValue, newValue) -> {
            // Choosing another host first deletes the command entry this dialog created for the previous host.
            // This happens before looking up or creating one for the new host.
            if (hostEntry.getValue() != null && hostEntry.getValue() == createdEntry.getValue()) {
                DataStorage.get().deleteStoreEntry(hostEntry.getValue());
            }

            if (newValue == null) {
                hostEntry.setValue(null);
                return;
            }

            // A command store for the new host is built only to look up an equal entry in storage;
            // an existing one is reused, otherwise a new entry named Kubernetes is registered.
            var cmd = K8sCommandStore.builder().host(newValue).build();
            var existing = DataStorage.get().getStoreEntryIfPresent(cmd, false);
            if (existing.isPresent()) {
                hostEntry.setValue(existing.get());
                return;
            }

            var newEntry = DataStoreEntry.createNew("Kubernetes", cmd);
            DataStorage.get().addStoreEntryIfNotPresent(newEntry);
            createdEntry.setValue(newEntry);
            hostEntry.setValue(newEntry);
        });

        var context = new SimpleStringProperty(store.getContextName());
        var namespace = new SimpleStringProperty(store.getNamespaceName());
        // The kubeconfig is edited as an absolute path and is turned back into a
        // ContextualFileReference only when the store is built below.
        var rawConfig = new SimpleObjectProperty<>(
                store.getConfigFile() != null ? store.getConfigFile().toAbsoluteFilePath(null) : null);

        // Kubeconfigs synced into the data directory go under its kubectl folder, each keeping the
        // file name of its source.
        var sync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("kubectl"),
                path -> path.getFileName().toString(),
                () -> false);

        // The host chooser is disabled once the store already has a command entry, so only a store
        // without one can pick a host.
        var builder = new OptionsBuilder()
                .name("host")
                .description("k8sClusterHostDescription")
                .addComp(new StoreChoiceComp(entry, host, ShellStore.class, null, StoreViewState.get().getAllConnectionsCategory()), host)
                .disable(store.getCmd() != null)

                .name("k8sConfigLocation")
                .description("k8sConfigLocationDescription")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                host, rawConfig, sync, List.of(), e -> {
                                    // The filter passes only the entry currently chosen as host,
                                    // and nothing while no host is set.
                                    return host.get() != null && e.equals(host.get().get());
                                }, false),
                        rawConfig)

                .name("k8sClusterContext")
                .description("k8sClusterContextDescription")
                .addString(context)
                .nonNull()
                .name("k8sClusterNamespace")
                .description("k8sClusterNamespaceDescription")
                .addString(namespace)
                .bind(
                        () -> {
                            // The bound supplier builds the store from the current property
                            // values; with no host chosen, cmd is null and checkComplete rejects
                            // the store.
                            var hostEntryRef = hostEntry.get() != null ? hostEntry.get().ref() : null;
                            return K8sClusterStore.builder()
                                    .cmd(hostEntryRef)
                                    .configFile(ContextualFileReference.of(rawConfig.get()))
                                    .contextName(context.getValue())
                                    .namespaceName(namespace.getValue())
                                    .build();
                        },
                        p);

        return builder.buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // The icon name is the module name, a colon, the id, then _icon.svg, so it ends in
        // k8sCluster_icon.svg.
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New stores start with context and namespace set to default and with no command entry or
        // kubeconfig.
        return K8sClusterStore.builder().contextName("default").namespaceName("default").build();
    }

    @Override
    public String getId() {
        return "k8sCluster";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(K8sClusterStore.class);
    }
}
