/*
 * Supplies the hub's handling of Proxmox VM stores: which entries are listed, under which parent
 * they appear, an edit dialog for their connection settings, and a one-line summary. Each method
 * casts the entry's store to ProxmoxVmStore, so it only works for entries of the class named in
 * getStoreClasses. The dialog does not change the old store in place; it rebuilds a new store from
 * the edited properties.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.vm.VmStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class ProxmoxVmProvider extends VmStoreProvider {

    @Override
    public String getId() {
        return "proxmoxVm";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ProxmoxVmStore.class);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    /**
     * A VM whose running flag is false or null is hidden unless its Proxmox install's state allows
     * showing non-running VMs; running VMs are always shown.
     */
    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        ProxmoxVmStore rs = w.getEntry().getStore().asNeeded();
        var state = rs.getState();
        if (!Boolean.TRUE.equals(state.getRunning())) {
            var install = rs.getInstall();
            var s = install.getStore().getState();
            if (!s.isShowNonRunning()) {
                return false;
            }
        }

        return true;
    }

    /**
     * VMs are listed under the entry of the Proxmox install they belong to.
     */
    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        ProxmoxVmStore s = store.getStore().asNeeded();
        return s.getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // Editable fields are copied into properties; Boolean fields that are null start as false
        // so the checkboxes have a definite value.
        ProxmoxVmStore st = p.getValue().asNeeded();

        var customIp = new SimpleObjectProperty<>(st.getCustomIp());
        var dontUseGateway = new SimpleBooleanProperty(st.getDontUseGateway() != null && st.getDontUseGateway());
        var port = new SimpleObjectProperty<>(st.getPort());
        var id = new SimpleObjectProperty<>(st.getIdentity());
        var forwardX11 = new SimpleBooleanProperty(st.getForwardX11() != null && st.getForwardX11());
        var additionalOptions = new SimpleStringProperty(st.getAdditionalOptions());

        var comp = new OptionsBuilder();
        comp.sub(IdentityChoiceBuilder.ssh(id, true), id);
        addVmOptions(comp, port, customIp, dontUseGateway, forwardX11, additionalOptions, null);

        // Each bind produces a fresh store that keeps install, vmid and name from the original and
        // takes every other field from the edited properties.
        return comp.bind(
                        () -> {
                            return ProxmoxVmStore.builder()
                                    .install(st.getInstall())
                                    .vmid(st.getVmid())
                                    .customIp(customIp.getValue())
                                    .port(port.getValue())
                                    .identity(id.getValue())
                                    .forwardX11(forwardX11.getValue())
                                    .additionalOptions(additionalOptions.getValue())
                                    .name(st.getName())
                                    .dontUseGateway(dontUseGateway.get())
                                    .build();
                        },
                        p)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wr) {
        // With an effective IP this yields a string such as "IP <address> (vmid 101)"; without
        // one, only "vmid 101".
        ProxmoxVmStore store = wr.getEntry().getStore().asNeeded();
        return store.getEffectiveIp() != null
                ? "IP " + store.getEffectiveIp() + " (vmid "
                + store.getVmid() + ")"
                : "vmid " + store.getVmid();
    }
}
