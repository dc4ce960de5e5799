/*
 * Describes the SSH local forward (-L) tunnel type: the edit dialog, a default store, the type id,
 * the store class and a summary label. guiDialog copies the five fields of the current
 * SshLocalTunnelStore into properties and shows the tunnel host picker and a binding subsection.
 * It binds the store property to a supplier that rebuilds the store from those properties.
 * formatSummary renders the forward as a local port pointing back from the remote target.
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

public final class SshLocalTunnelProvider extends TunnelProvider {

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Any value other than an SshLocalTunnelStore makes this cast throw ClassCastException.
        var dd = (SshLocalTunnelStore) store.getValue();
        var host = new SimpleObjectProperty<>(dd.getHost());
        var originAddress = new SimpleObjectProperty<>(dd.getOriginAddress());
        var originPort = new SimpleObjectProperty<>(dd.getOriginPort());
        // This property holds the remote address. In the dialog it appears under the remoteHost
        // key, the same key used by the tunnel host picker above.
        var address = new SimpleObjectProperty<>(dd.getRemoteAddress());
        var remotePort = new SimpleObjectProperty<>(dd.getRemotePort());
        // The origin address is the only binding field without a nonNull marker, matching
        // SshLocalTunnelStore, where a null origin address just drops the bind prefix from the -L
        // argument.
        var builder = new OptionsBuilder()
                .name("remoteHost")
                .description("sshLocalTunnel.hostDescription")
                .addComp(StoreChoiceComp.other(
                                host, TunnelHostStore.class, null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        host)
                .nonNull()
                .name("binding")
                .description("sshLocalTunnel.bindingDescription")
                .documentationLink(DocumentationLink.TUNNELS_LOCAL)
                .sub(new OptionsBuilder()
                        .name("originAddress")
                        .addString(originAddress)
                        .name("originPort")
                        .addInteger(originPort)
                        .nonNull()
                        .name("remoteHost")
                        .addString(address)
                        .nonNull()
                        .name("remotePort")
                        .addInteger(remotePort)
                        .nonNull())
                .bind(
                        () -> {
                            return SshLocalTunnelStore.builder()
                                    .host(host.get())
                                    .originAddress(originAddress.get())
                                    .originPort(originPort.get())
                                    .remoteAddress(address.get())
                                    .remotePort(remotePort.get())
                                    .build();
                        },
                        store);

        return builder.buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Prefills the remote address with localhost; ports and host stay null until the user
        // enters them.
        return SshLocalTunnelStore.builder().remoteAddress("localhost").build();
    }

    @Override
    public String getId() {
        return "sshLocalTunnel";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshLocalTunnelStore.class);
    }

    @Override
    protected String formatSummary(SshTunnelStore arguments) {
        var tt = (SshLocalTunnelStore) arguments;
        // A null, localhost or * remote address collapses to just :port. Example: originPort 8080,
        // remoteAddress null and remotePort 5432 give localhost:8080 <- :5432; with remoteAddress
        // db instead, the formatted db name comes before :5432.
        String target = (tt.getRemoteAddress() == null || tt.getRemoteAddress().equals("localhost")
                        || tt.getRemoteAddress().equals("*"))
                ? ":" + tt.getRemotePort()
                : DataStoreFormatter.formatHostName(tt.getRemoteAddress(), Integer.MAX_VALUE) + ":"
                        + tt.getRemotePort();
        // The origin side is always printed as localhost, whatever originAddress holds.
        return "localhost:" + tt.getOriginPort() + " <- " + target;
    }
}
