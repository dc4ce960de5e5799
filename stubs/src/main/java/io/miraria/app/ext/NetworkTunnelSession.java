// Stand-in for the host application's NetworkTunnelSession: a running port forward reachable on a local port.
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;

public abstract class NetworkTunnelSession extends Session {

    public abstract int getLocalPort();

    /** The shell the forward runs in (on the tunnel host side). */
    public abstract ShellControl getShellControl();
}
