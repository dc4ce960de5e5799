/*
 * Store provider for single VMware virtual machines: it decides when a machine entry is listed,
 * which entry it appears under, and what summary and icon it shows, and it builds the edit dialog.
 * The dialog copies the current store into JavaFX properties and lets the parent provider's shared
 * SSH options plus a VMware section edit them. It then binds a builder that makes a fresh
 * VmwareMachineStore from those properties into the store property. Visibility, display parent and
 * icon are all read through the machine's installation store.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.EncryptedValue;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.SecretRetrievalStrategyHelper;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.vm.VmStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class VmwareMachineProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VMWARE;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper wrapper) {
        VmwareMachineStore host = wrapper.getEntry().getStore().asNeeded();
        // A running flag of null counts as not running. Such a machine shows only when its
        // installation's state allows non-running machines.
        return Boolean.TRUE.equals(host.getState().getRunning())
                || host.getInstall().getStore().getState().isShowNonRunning();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        VmwareMachineStore store = entry.getStore().asNeeded();
        // The machine is displayed under the entry of the installation it belongs to.
        return store.getInstall().get();
    }

    @Override
    @SuppressWarnings("unchecked")
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> storeProperty) {
        VmwareMachineStore store = (VmwareMachineStore) storeProperty.getValue();
        var customIpProperty = new SimpleObjectProperty<>(store.getCustomIp());
        // Null flags in the stored machine start as false in the dialog.
        var dontUseGatewayProperty = new SimpleBooleanProperty(
                store.getDontUseGateway() != null ? store.getDontUseGateway() : false);
        var port = new SimpleObjectProperty<>(store.getPort());
        var identity = new SimpleObjectProperty<>(store.getIdentity());
        var x11Forwarding = new SimpleBooleanProperty(
                store.getForwardX11() != null ? store.getForwardX11() : false);
        var additionalOptions = new SimpleStringProperty(store.getAdditionalOptions());
        // The property holds the bare retrieval strategy; a missing encrypted value starts it as
        // null.
        var encryptionPassword = new SimpleObjectProperty<SecretRetrievalStrategy>(
                store.getEncryptionPassword() != null ? store.getEncryptionPassword().getValue() : null);
        var useGui = new SimpleBooleanProperty(store.isUseGui());

        var builder = new OptionsBuilder();
        // The definition file is shown read-only and is copied unchanged into the rebuilt store
        // below.
        builder.name("vm")
                .description("vmDescription")
                .addStaticString(store.getDefinitionFile())
                .sub(IdentityChoiceBuilder.ssh(null, identity, true), identity);
        // The lambda adds a VMware section to the common SSH options, holding the encryption
        // password source and the GUI toggle.
        addSshOptions(builder, port, customIpProperty, dontUseGatewayProperty, x11Forwarding, additionalOptions,
                sub -> sub.name("vmwareEncryptionPassword")
                        .description("vmwareEncryptionPasswordDescription")
                        .sub(SecretRetrievalStrategyHelper.comp(encryptionPassword, true), encryptionPassword)
                        .name("vmwareGui")
                        .description("vmwareGuiDescription")
                        .addToggle(useGui));
        builder.bind(
                        () -> {
                            // Install, name and definition file come from the store the dialog
                            // opened with, so only property-backed fields change. An existing
                            // encrypted value is reused through withValue so only its content
                            // changes. When there was none, EncryptedValue.of makes a new one,
                            // even when the chosen strategy is null.
                            return VmwareMachineStore.builder()
                                    .install(store.getInstall())
                                    .name(store.getName())
                                    .definitionFile(store.getDefinitionFile())
                                    .encryptionPassword(
                                            store.getEncryptionPassword() != null
                                                    ? store.getEncryptionPassword().withValue(encryptionPassword.getValue())
                                                    : EncryptedValue.of(encryptionPassword.getValue()))
                                    .useGui(useGui.get())
                                    .customIp(customIpProperty.getValue())
                                    .port(port.getValue())
                                    .identity(identity.getValue())
                                    .forwardX11(x11Forwarding.getValue())
                                    .additionalOptions(additionalOptions.getValue())
                                    .dontUseGateway(dontUseGatewayProperty.get())
                                    .build();
                        },
                        storeProperty);
        return builder.buildDialog();
    }

    @Override
    public String getId() {
        return "vmwareMachine";
    }

    @Override
    public String summaryString(StoreEntryWrapper column) {
        VmwareMachineStore store = column.getEntry().getStore().asNeeded();
        var ip = store.getEffectiveIp();
        return ip != null ? "IP " + ip : null;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VmwareMachineStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // A null store, or a machine without an installation, yields no icon.
        if (store == null) {
            return null;
        }

        var vm = store.<VmwareMachineStore>asNeeded();
        // Otherwise the icon follows the installation's product, so a Fusion installation gives
        // proc:vmware_fusion_icon.png.
        return vm.getInstall() != null ? vm.getInstall().getStore().getInstallationType().getIconFileName() : null;
    }
}
