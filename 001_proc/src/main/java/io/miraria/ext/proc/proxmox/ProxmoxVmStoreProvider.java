/*
 * Supplies the Proxmox VM store type: its id, when its entries are shown, which entry they are
 * shown under, and the dialog that edits their connection settings. The dialog copies the store's
 * values into JavaFX properties and binds a builder that rebuilds a `ProxmoxVmStore` from them,
 * keeping the install, vmid and name of the edited store.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.vm.VmCustomIp;
import io.miraria.ext.proc.vm.VmSshStoreProvider;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class ProxmoxVmStoreProvider extends VmSshStoreProvider {

    @Override
    public String getId() {
        return "proxmoxVm";
    }

    /**
     * An entry is shown when the VM is running, or, for any VM, when its install has
     * `isShowNonRunning` set; a null running flag counts as not running.
     */
    @Override
    public boolean shouldShow(StoreEntryWrapper wrapper) {
        var store = (ProxmoxVmStore)  wrapper.getEntry().getStore().asNeeded();
        return Boolean.TRUE.equals(store.getState().getRunning()) || store.getInstall().getStore().getState().isShowNonRunning();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var store = entry.<ProxmoxVmStore>getStore().asNeeded();
        return store.getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        ProxmoxVmStore val = (ProxmoxVmStore) store.getValue();

        Property<VmCustomIp> customIp = new SimpleObjectProperty<>(val.getCustomIp());
        // Null Boolean settings start as false in the dialog, so saving writes false rather than
        // null for `dontUseGateway` and `forwardX11`.
        BooleanProperty dontUseGateway = new SimpleBooleanProperty(val.getDontUseGateway() != null ? val.getDontUseGateway() : false);
        Property<Integer> port = new SimpleObjectProperty<>(val.getPort());
        ObjectProperty<IdentityValue> identity = new SimpleObjectProperty<>(val.getIdentity());
        BooleanProperty useForwarding = new SimpleBooleanProperty(val.getForwardX11() != null ? val.getForwardX11() : false);
        Property<String> additionalOptions = new SimpleStringProperty(val.getAdditionalOptions());

        var builder = new OptionsBuilder();
        builder.sub(IdentityChoiceBuilder.ssh(identity, true), identity);
        // The final null argument is passed through to the shared connection options of the base
        // VM provider.
        addConnectionOptions(builder, port, customIp, dontUseGateway, useForwarding, additionalOptions, null);
        return builder
                .bind(
                        () -> {
                            // Install, vmid and name come from the original store and cannot be
                            // changed in this dialog; the other fields are read from the
                            // properties each time the binding rebuilds.
                            return ProxmoxVmStore.builder()
                                    .install(val.getInstall())
                                    .vmid(val.getVmid())
                                    .customIp(customIp.getValue())
                                    .port(port.getValue())
                                    .identity(identity.getValue())
                                    .forwardX11(useForwarding.getValue())
                                    .additionalOptions(additionalOptions.getValue())
                                    .name(val.getName())
                                    .dontUseGateway(dontUseGateway.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ProxmoxVmStore.class);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }
}
