// Stand-in for the host application's AbstractServiceStore: a port of a remote system, forwarded to this machine while its session runs.
package io.miraria.ext.base.service;

import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.Validators;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@EqualsAndHashCode
public abstract class AbstractServiceStore implements SingletonSessionStore<NetworkTunnelSession> {

    protected final DataStoreEntryRef<NetworkTunnelStore> host;
    protected final int remotePort;
    protected final ServiceProtocolType serviceProtocolType;

    @Override
    public void checkComplete() {
        Validators.nonNull(host);
        host.checkComplete();
    }

    /** A host that needs a tunnel forwards the port to a free local one; one that reaches it directly (this machine) uses the port itself. */
    @Override
    public NetworkTunnelSession newSession() throws Exception {
        var h = host.getStore();
        if (h.requiresTunnel()) {
            return h.createTunnelSession(HostHelper.findRandomOpenPortOnAllLocalInterfaces(), remotePort, "localhost");
        }
        return new NetworkTunnelSession() {
            private boolean running;

            @Override
            public int getLocalPort() {
                return remotePort;
            }

            @Override
            public ShellControl getShellControl() {
                return null;
            }

            @Override
            public boolean isRunning() {
                return running;
            }

            @Override
            public void start() {
                running = true;
            }

            @Override
            public void stop() {
                running = false;
            }
        };
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }
}
