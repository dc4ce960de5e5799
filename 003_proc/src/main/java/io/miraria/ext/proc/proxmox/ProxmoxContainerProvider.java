/*
 * Controls how Proxmox container entries appear in the hub and how they are edited. shouldShow
 * hides a container that is not running unless its install's state asks for non-running guests,
 * and getDisplayParent nests each container under its install entry. guiDialog lets the user edit
 * only the identity, and it rebuilds a store that keeps the original vmid, install and name.
 * summaryString and informationString supply the short texts shown with the entry; the latter
 * reads the persisted container state.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

@SuppressWarnings("unused")
public class ProxmoxContainerProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        ProxmoxContainerStore st = w.getEntry().getStore().asNeeded();
        var state = (ContainerStoreState) st.getState();
        // Boolean.TRUE.equals counts a null running flag as not running.
        var running = Boolean.TRUE.equals(state.getRunning());
        if (running) {
            return true;
        }

        var install = st.getInstall().getStore();
        // The flag comes from the parent install's state, so one setting applies to every
        // container under that install.
        var showNonRunning = ((ProxmoxStore.State) install.getState()).isShowNonRunning();
        return showNonRunning;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        ProxmoxContainerStore s = store.getStore().asNeeded();
        // Returns the install's entry, which places containers beneath their Proxmox install.
        return s.getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var store2 = (ProxmoxContainerStore) p.getValue();
        // Only the identity is editable; it is held in its own property and fed back into each
        // rebuilt store.
        var id = new SimpleObjectProperty<>(store2.getIdentity());

        var builder = new OptionsBuilder()
                .sub(IdentityChoiceBuilder.container(id), id)
                .bind(
                        () -> {
                            // The supplier rebuilds the store for p from the current identity,
                            // copying vmid, install and name unchanged from the store that was
                            // open when the dialog was built.
                            return ProxmoxContainerStore.builder()
                                    .vmid(store2.getVmid())
                                    .install(store2.getInstall())
                                    .identity(id.getValue())
                                    .name(store2.getName())
                                    .build();
                        },
                        p);
        return builder.buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        ProxmoxContainerStore st = wrapper.getEntry().getStore().asNeeded();
        // For vmid 105 this reads "vmid 105".
        return "vmid " + st.getVmid();
    }

    @Override
    public String getId() {
        return "proxmoxContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ProxmoxContainerStore.class);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        var state = (ContainerStoreState) section.getWrapper().getPersistentState().getValue();
        // A null shellMissing counts as false, so the note appears only when the flag is
        // explicitly true.
        var stateString =
                state.getShellMissing() != null && state.getShellMissing() ? "No shell available" : null;
        // The lambda supplies the extra parts for StoreStateFormat: the shell note, which is null
        // when absent, and the container state string.
        return StoreStateFormat.<ContainerStoreState>shellStore(section, mo -> new String[] {stateString, mo.getContainerState()}, null);
    }
}
