/*
 * Supplies the hub's display behaviour for K8sContainerStore entries: visibility, display name and
 * parent, dialog, icon and status text. Its id matches the store's JSON type name. Container
 * entries are shown beneath their pod entry, and are hidden when not running unless the pod asks
 * to show non-running containers. The status line combines the container state with a note when an
 * earlier shell start found no shell.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

public final class KubernetesContainerStoreProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // A container shows when its state is exactly "Running", or when its pod's showNonRunning
        // flag is set; a null container state relies on the flag alone.
        var s = w.getEntry().getStore().asNeeded();
        K8sContainerStore store = (K8sContainerStore) s;
        return "Running".equals(store.getState().getContainerState())
                || ((PodStore) store.getPod().getStore())
                        .getState()
                        .isShowNonRunning();
    }

    @Override
    public String displayName(DataStoreEntry store) {
        K8sContainerStore cs = (K8sContainerStore) store.getStore();
        // For example, pod display name "web-1" and container "app" give "web-1 (app)".
        return DataStorage.get().getStoreEntryDisplayName(cs.getPod().get()) + " (" + cs.getContainerName() + ")";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = store.getStore().asNeeded();
        K8sContainerStore cs = (K8sContainerStore) s;
        // Returning the pod entry nests each container beneath its pod in the display tree.
        return cs.getPod().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // Reads the store from the dialog property, not the entry, and shows the container name as
        // a fixed string with no editable fields.
        K8sContainerStore cs = (K8sContainerStore) p.getValue();
        return new OptionsBuilder()
                .name("container")
                .description("k8sContainerDescription")
                .addStaticString(cs.getContainerName())
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // Yields the module name followed by ":k8sContainer_icon.svg".
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public String getId() {
        return "k8sContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(K8sContainerStore.class);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // shellMissing is a nullable Boolean set by the container store's startup failure handler;
        // null counts as false.
        var shell = ((ContainerStoreState) sec.getWrapper()
                        .getPersistentState()
                        .getValue())
                .getShellMissing();
        // The text is null when a shell is available, so only the container state carries
        // information then.
        var shellText = shell != null && shell ? "No shell available" : null;
        return StoreStateFormat.shellStore(
                sec, (ContainerStoreState state) -> new String[] {shellText, state.getContainerState()}, null);
    }
}
