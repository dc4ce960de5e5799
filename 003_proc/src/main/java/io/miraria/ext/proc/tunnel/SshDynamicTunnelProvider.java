/*
 * Describes the SSH dynamic (-D) tunnel type to the application: it supplies the edit dialog, a
 * default store, the type id, the store class and a one-line summary. guiDialog copies the host,
 * address and port of the current SshDynamicTunnelStore into local properties and lets
 * OptionsBuilder lay out fields for them. It then binds the store property to a supplier that
 * builds a new store from those values. formatSummary turns a store back into a short host:port
 * label.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class SshDynamicTunnelProvider extends TunnelProvider {

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The cast requires the incoming value to be an SshDynamicTunnelStore; any other store
        // type throws ClassCastException here.
        var dd = (SshDynamicTunnelStore) store.getValue();
        var host = new SimpleObjectProperty<>(dd.getHost());
        var address = new SimpleObjectProperty<>(dd.getAddress());
        var port = new SimpleObjectProperty<>(dd.getPort());
        var builder = new OptionsBuilder()
                .name("remoteHost")
                .description("sshDynamicTunnel.hostDescription")
                .addComp(StoreChoiceComp.other(
                                host, TunnelHostStore.class, null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        host)
                .nonNull()
                .name("binding")
                .description("sshDynamicTunnel.bindingDescription")
                .documentationLink(DocumentationLink.TUNNELS_DYNAMIC)
                .sub(new OptionsBuilder()
                        .name("address")
                        .addString(address)
                        .name("port")
                        .addInteger(port))
                .bind(
                        () -> {
                            // Each call builds a new store from the current field values. The
                            // address may stay null, while SshDynamicTunnelStore.checkComplete
                            // requires the port.
                            return SshDynamicTunnelStore.builder()
                                    .host(host.get())
                                    .address(address.get())
                                    .port(port.get())
                                    .build();
                        },
                        store);

        return builder.buildDialog();
    }

    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshDynamicTunnel_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Only the port is prefilled, so host and address start null and a new tunnel uses port
        // 1080 unless the user edits it.
        return SshDynamicTunnelStore.builder().port(1080).build();
    }

    @Override
    public String getId() {
        return "sshDynamicTunnel";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshDynamicTunnelStore.class);
    }

    @Override
    protected String formatSummary(SshTunnelStore arguments) {
        var tt = (SshDynamicTunnelStore) arguments;
        var prefix = tt.getAddress() != null && !tt.getAddress().equals("localhost") ?
                tt.getAddress() :
                DataStoreFormatter.formatHostName(
                        ((TunnelHostStore) arguments.getHost().getStore()).getTunnelHostName(), Integer.MAX_VALUE);
        return (prefix != null ? prefix : "") + ":" + tt.getPort();
    }
}
