/*
 * Store able to host tunnels: it supplies a name used for searching and builds a tunnel session
 * from a tunnel store's arguments.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.NetworkTunnelSession;

public interface TunnelHostStore extends DataStore {

    String getTunnelHostName();

    NetworkTunnelSession createTunnelSession(SshTunnelStore forwardArguments);
}
