// Stand-in for the host application's HostAddressGatewayStore: a host reached through an optional gateway connection.
package io.miraria.ext.base.host;

import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.storage.DataStoreEntryRef;

public interface HostAddressGatewayStore extends HostAddressStore {

    DataStoreEntryRef<NetworkTunnelStore> getGateway();

    /** The connection that ports to this host are forwarded through; by default the gateway. */
    default DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        return getGateway();
    }
}
