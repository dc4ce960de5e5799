// Stand-in for the host application's NetworkTunnelStore: a system that can forward ports to the hosts it reaches.
package io.miraria.app.ext;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;

public interface NetworkTunnelStore extends DataStore {

    default boolean requiresTunnel() {
        return true;
    }

    default boolean isLocallyTunnelable() {
        return true;
    }

    NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String address);

    /** The host name under which this system is reached directly; null when unknown. */
    default String getTunnelHostName() {
        return null;
    }

    /** The connection this system is reached through (for the network view); null when direct. */
    default DataStoreEntryRef<?> getNetworkParent() {
        return null;
    }

    /** The referenced store must be able to forward ports to this machine. */
    static void checkTunnelable(DataStoreEntryRef<?> ref) {
        if (!(ref.getStore() instanceof NetworkTunnelStore t) || !t.isLocallyTunnelable()) {
            throw ErrorEventFactory.expected(
                    new IllegalArgumentException("Connection " + ref.get().getName() + " cannot forward ports"));
        }
    }
}
