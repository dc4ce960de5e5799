/*
 * Ties the Tailscale device store into the hub UI. A device is shown when it is online, or when
 * its tailnet's state asks to show offline devices, and it is displayed under its tailnet entry.
 * The edit dialog shows the device id as fixed text while host address and identity stay editable.
 * Launching a device without an identity opens that dialog instead of a shell, and the state
 * summary renders as short SSH, Online and Exit flags.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class TailscaleStoreProvider implements ShellStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TAILSCALE;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // asNeeded casts the entry's store to the device type; this provider only registers
        // TailscaleDeviceStore.
        TailscaleDeviceStore store = w.getEntry().getStore().asNeeded();
        var state = store.getState();
        // A null online flag counts as offline. In that case visibility depends on the tailnet
        // state's showOffline setting.
        return Boolean.TRUE.equals(state.getOnline())
                || ((TailscaleTailnetStore.State)
                                ((TailscaleTailnetStore) store.getTailnet().getStore()).getState())
                        .isShowOffline();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Returns the tailnet entry, so devices nest under the tailnet they belong to.
        return ((TailscaleDeviceStore) store.getStore().asNeeded())
                .getTailnet()
                .get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Properties are seeded from the current store, so the dialog opens with the existing
        // address and identity.
        TailscaleDeviceStore input = (TailscaleDeviceStore) store.getValue();
        Property<HostAddress> hostName = new SimpleObjectProperty<>(input.getHostAddress());
        ObjectProperty<IdentityValue> identity = new SimpleObjectProperty<>(input.getIdentity());

        // Uses the tailscaleUsername and tailscalePassword translation keys for the username and
        // password fields.
        var cc = new IdentityChoiceBuilder(
                identity, true, true, false, false, false, "tailscaleUsername", "tailscalePassword");

        var options = new OptionsBuilder()
                .nameAndDescription("tailscaleId")
                .addStaticString(input.getId())
                .nameAndDescription("tailscaleHostName")
                .sub(
                        HostAddressChoice.builder()
                                .value(hostName)
                                .build()
                                .build())
                .sub(cc.build(), identity)
                .nonNull()
                .bind(
                        () -> {
                            // Rebuilds the store from the properties on each change. Tailnet and
                            // id are copied from the input because the dialog does not edit them.
                            return TailscaleDeviceStore.builder()
                                    .tailnet(input.getTailnet())
                                    .id(input.getId())
                                    .hostName(hostName.getValue())
                                    .identity(identity.getValue())
                                    .build();
                        },
                        store);

        return options.buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:tailscale_icon.svg";
    }

    @Override
    public String getId() {
        return "tailscaleDevice";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TailscaleDeviceStore.class);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        TailscaleDeviceStore store = entry.getStore().asNeeded();
        // Without an identity there is no ssh user, and buildShellControlConfig would fail.
        // Launching therefore opens the edit dialog.
        if (store.getIdentity() == null) {
            return () -> StoreCreationDialog.showEdit(entry);
        }

        return ShellStoreProvider.super.launch(entry);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellStore(
                section,
                (SystemState state) -> {
                    // The cast assumes the section shows a device store state.
                    var deviceState = (TailscaleDeviceStore.TailscaleDeviceStoreState) state;
                    var exitNode = Boolean.TRUE.equals(deviceState.getExitNode());
                    var online = Boolean.TRUE.equals(deviceState.getOnline());
                    var ssh = Boolean.TRUE.equals(deviceState.getSsh());
                    // False flags become null entries. For example, an online device with SSH but
                    // no exit node gives {"SSH", "Online", null}.
                    return new String[] {
                        ssh ? "SSH" : null,
                        online ? "Online" : null,
                        exitNode ? "Exit" : null
                    };
                },
                null);
    }
}
