/*
 * Registers the VMware VM store type and supplies how it appears and is edited in the UI. It picks
 * the icon from the installation type, shows the effective IP as a summary, and hides stopped
 * machines unless the installation allows them. It also places each machine under its installation
 * entry. The edit dialog copies the store's editable fields into JavaFX properties and lays out
 * options over them. A bound supplier then rebuilds a new store from those properties into the
 * given property.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.vm.VmStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class VmwareVmStoreProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VMWARE;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VmwareVmStore.class);
    }

    @Override
    public String getId() {
        // Matches the JsonTypeName on VmwareVmStore.
        return "vmwareMachine";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // A null store gets no icon.
        if (store == null) {
            return null;
        }

        var s = store.<VmwareVmStore>asNeeded();
        if (s.getInstall() != null) {
            // The cast relies on the install entry holding a VmwareInstallation, which
            // VmwareVmStore.checkComplete enforces.
            var type = ((VmwareInstallation) s.getInstall().getStore()).getInstallationType();
            return type.getIconFileName();
        }

        return null;
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var s = wrapper.getEntry().getStore().<VmwareVmStore>asNeeded();
        var ip = s.getEffectiveIp();
        // No summary is shown when there is no effective IP.
        return ip != null ? "IP " + ip : null;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var s = w.getEntry().getStore().<VmwareVmStore>asNeeded();
        var state = s.getState();
        // Boolean.TRUE.equals treats a null running flag the same as false.
        if (Boolean.TRUE.equals(state.getRunning())) {
            return true;
        }

        var inst = ((VmwareInstallation) s.getInstall().getStore()).getState();
        // A stopped machine is shown only when its installation's state has showNonRunning set.
        return inst.isShowNonRunning();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = store.getStore().<VmwareVmStore>asNeeded();
        // Nests each machine under its installation entry.
        return s.getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var st = (VmwareVmStore) p.getValue();

        var customIp = new SimpleObjectProperty<>(st.getCustomIp());
        // Null boolean settings start the dialog as false.
        var dontUseGateway = new SimpleBooleanProperty(st.getDontUseGateway() != null ? st.getDontUseGateway() : false);
        var port = new SimpleObjectProperty<>(st.getPort());
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        var forwardX11 =
                new SimpleBooleanProperty(st.getForwardX11() != null ? st.getForwardX11() : false);
        var additionalOptions = new SimpleStringProperty(st.getAdditionalOptions());

        // The strategy is taken out of its EncryptedValue wrapper, or left null when none is
        // stored.
        var encryptionPassword = new SimpleObjectProperty<SecretRetrievalStrategy>(
                st.getEncryptionPassword() != null ? st.getEncryptionPassword().getValue() : null);
        // The chooser lists the SecretRetrievalStrategy subclasses, and its configuration allows a
        // "none" choice.
        var encryptionBuilder = OptionsChoiceBuilder.builder()
                .allowNull(false)
                .property(encryptionPassword)
                .customConfiguration(SecretStrategyChoiceConfig.builder()
                        .allowNone(true)
                        .build())
                .available(SecretRetrievalStrategy.getSubclasses())
                .build()
                .build();
        var useGui = new SimpleBooleanProperty(st.isUseGui());

        var optionsBuilder = new OptionsBuilder();
        optionsBuilder
                .name("vm")
                .description("vmDescription")
                .addStaticString(st.getDefinitionFile());
        optionsBuilder.sub(IdentityChoiceBuilder.ssh(identity, true), identity);
        // Adds the VMware-only encryption password chooser and GUI toggle after the shared VM
        // options.
        addVmOptions(optionsBuilder, port, customIp, dontUseGateway, forwardX11, additionalOptions, b -> b.name("vmwareEncryptionPassword")
                .description("vmwareEncryptionPasswordDescription")
                .sub(encryptionBuilder, encryptionPassword)
                .name("vmwareGui")
                .description("vmwareGuiDescription")
                .addToggle(useGui));
        optionsBuilder.bind(
                () -> {
                    // Install, name and definition file are copied unchanged from the original
                    // store, because the dialog does not edit them.
                    return VmwareVmStore.builder()
                            .install(st.getInstall())
                            .name(st.getName())
                            .definitionFile(st.getDefinitionFile())
                            .encryptionPassword(st.getEncryptionPassword() != null
                                    ? st.getEncryptionPassword().withValue(encryptionPassword.getValue())
                                    : EncryptedValue.of(encryptionPassword.getValue()))
                            .useGui(useGui.get())
                            .customIp(customIp.getValue())
                            .port(port.getValue())
                            .identity(identity.getValue())
                            .forwardX11(forwardX11.getValue())
                            .additionalOptions(additionalOptions.getValue())
                            .dontUseGateway(dontUseGateway.get())
                            .build();
                },
                p);

        return optionsBuilder.buildDialog();
    }
}
