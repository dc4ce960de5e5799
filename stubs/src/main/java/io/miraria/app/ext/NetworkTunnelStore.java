// Stand-in for the host application's NetworkTunnelStore: a system that can forward ports to the hosts it reaches.
package io.miraria.app.ext;

public interface NetworkTunnelStore extends DataStore {

    default boolean requiresTunnel() {
        return true;
    }

    default boolean isLocallyTunnelable() {
        return true;
    }

    NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String address);
}
