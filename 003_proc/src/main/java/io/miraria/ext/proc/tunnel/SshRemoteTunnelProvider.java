/*
 * Describes the SSH remote forward (-R) tunnel type: the edit dialog, a default store, the type
 * id, the store class and a summary label. guiDialog copies the host and four binding fields of
 * the current SshRemoteTunnelStore into properties. It lists the remote source fields before the
 * origin destination fields, which follows the order of the -R argument. The bound supplier
 * rebuilds the store from those properties, and formatSummary shows the origin endpoint pointing
 * to the remote side.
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

public final class SshRemoteTunnelProvider extends TunnelProvider {

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Any value other than an SshRemoteTunnelStore makes this cast throw ClassCastException.
        var dd = (SshRemoteTunnelStore) store.getValue();
        var host = new SimpleObjectProperty<>(dd.getHost());
        var originAddress = new SimpleObjectProperty<>(dd.getOriginAddress());
        var originPort = new SimpleObjectProperty<>(dd.getOriginPort());
        // This property carries remoteAddress, the optional bind address on the remote side.
        var address = new SimpleObjectProperty<>(dd.getRemoteAddress());
        var remotePort = new SimpleObjectProperty<>(dd.getRemotePort());
        // The remote source address is the only binding field without a nonNull marker, so a null
        // value leaves the remote side with no bind prefix. The origin destination address is
        // marked nonNull here, even though the store would fall back to localhost.
        var builder = new OptionsBuilder()
                .name("remoteHost")
                .description("sshRemoteTunnel.hostDescription")
                .addComp(StoreChoiceComp.other(
                                host, TunnelHostStore.class, null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        host)
                .nonNull()
                .name("binding")
                .description("sshRemoteTunnel.bindingDescription")
                .documentationLink(DocumentationLink.TUNNELS_REMOTE)
                .sub(new OptionsBuilder()
                        .name("remoteSourceAddress")
                        .addString(address)
                        .name("remoteSourcePort")
                        .addInteger(remotePort)
                        .nonNull()
                        .name("originDestinationAddress")
                        .addString(originAddress)
                        .nonNull()
                        .name("originDestinationPort")
                        .addInteger(originPort)
                        .nonNull())
                .bind(
                        () -> {
                            // The origin fields go to originAddress and originPort and the remote
                            // fields go to remoteAddress and remotePort, which keeps the meaning
                            // that the store's -R rendering expects.
                            return SshRemoteTunnelStore.builder()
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
        // Prefills the origin destination with localhost; host and both ports start null.
        return SshRemoteTunnelStore.builder().originAddress("localhost").build();
    }

    @Override
    public String getId() {
        return "sshRemoteTunnel";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshRemoteTunnelStore.class);
    }

    @Override
    protected String formatSummary(SshTunnelStore arguments) {
        var tt = (SshRemoteTunnelStore) arguments;
        // A null or * origin address shows as localhost. Example: originAddress app with
        // originPort 3000 gives app:3000, while originAddress null gives localhost:3000.
        String src = ((tt.getOriginAddress() == null || tt.getOriginAddress().equals("*"))
                        ? "localhost"
                        : tt.getOriginAddress())
                + ":" + tt.getOriginPort();
        // The remote side collapses to :port for null, localhost or *, so originPort 3000 with
        // remoteAddress null and remotePort 9000 gives localhost:3000 -> :9000.
        String target = (tt.getRemoteAddress() == null
                        || tt.getRemoteAddress().equals("localhost")
                        || tt.getRemoteAddress().equals("*"))
                ? ":" + tt.getRemotePort()
                : DataStoreFormatter.formatHostName(tt.getRemoteAddress(), Integer.MAX_VALUE) + ":"
                        + tt.getRemotePort();
        return src + " -> " + target;
    }
}
