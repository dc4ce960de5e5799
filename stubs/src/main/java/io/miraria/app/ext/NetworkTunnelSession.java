// Stand-in for the host application's NetworkTunnelSession: a running port forward reachable on a local port.
package io.miraria.app.ext;

public abstract class NetworkTunnelSession extends Session {

    public abstract int getLocalPort();
}
