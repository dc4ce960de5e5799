/*
 * Keeps at most one local tunnel through the gateway store to a target IP and port, cached in the
 * store's internal cache under the key "tunnel". startGatewayTunnelIfNeeded keeps the cached
 * session if its remote address still matches and it passes a quiet liveness check. Otherwise it
 * stops that session and starts a new one on the same local port. getLocalGatewayTunnelPort reads
 * the port from the cache, and finalizeStore stops the tunnel even when the parent finalization
 * throws.
 */
package io.miraria.ext.proc;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ExpandedLifecycleStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellSession;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.proc.tunnel.GatewayTunnelSession;

import lombok.SneakyThrows;

public interface GatewayTunnelStore
        extends DataStore,
                ExpandedLifecycleStore,
                InternalCacheDataStore,
                NetworkTunnelStore,
                SingletonSessionStore<ShellSession>,
                HostAddressGatewayStore {

    @Override
    DataStoreEntryRef<NetworkTunnelStore> getGateway();

    String getGatewayTunnelTargetIp();

    int getGatewayTunnelTargetPort();

    default boolean isGatewayTunnelSessionActive() {
        // Any cached session counts as active, with no liveness check.
        var session = getCache("tunnel", GatewayTunnelSession.class, null);
        if (session != null) {
            return true;
        }

        return false;
    }

    default boolean usesGatewayTunnelSession() {
        // The `&&` order matters, because requiresLocalGatewayTunnel rejects a null gateway before
        // canTunnelToGatewayHost dereferences it.
        return requiresLocalGatewayTunnel() && canTunnelToGatewayHost() && shouldTunnelToGatewayHost();
    }

    default boolean shouldTunnelToGatewayHost() {
        return true;
    }

    default boolean requiresLocalGatewayTunnel() {
        return getGateway() != null
                && getGateway().getStore() instanceof NetworkTunnelStore tt
                && tt.requiresTunnel();
    }

    default boolean canTunnelToGatewayHost() {
        return getGateway().getStore() instanceof NetworkTunnelStore tt && tt.isLocallyTunnelable();
    }

    /**
     * Checked exceptions from starting the tunnel session propagate unchecked.
     */
    @SneakyThrows
    default void startGatewayTunnelIfNeeded() {
        if (!usesGatewayTunnelSession()) {
            return;
        }

        // The lock is reentrant, so the nested stopGatewayTunnelIfNeeded call, which also locks
        // this, does not block.
        synchronized (this) {
            var session = (GatewayTunnelSession) getCache("tunnel", GatewayTunnelSession.class, null);
            var currentIp = getGatewayTunnelTargetIp();

            Integer oldPort = null;
            if (session != null) {
                var ipEq = session.getRemoteAddress() != null
                        && session.getRemoteAddress().equals(currentIp);
                // The running state is refreshed first so that checkAliveQuiet sees the shell's
                // current state.
                session.getShellControl().refreshRunningState();
                var ok = ipEq && session.checkAliveQuiet();
                if (!ok) {
                    // The old local port is passed to the replacement session, so the local port
                    // stays the same across a restart.
                    oldPort = session.getLocalPort();
                    stopGatewayTunnelIfNeeded();
                    session = null;
                }
            }

            if (session == null) {
                var localPort = oldPort != null ? oldPort : HostHelper.findRandomOpenPortOnAllLocalInterfaces();
                NetworkTunnelSession newSession = ((NetworkTunnelStore) getGateway().getStore())
                        .createTunnelSession(localPort, getGatewayTunnelTargetPort(), currentIp);
                newSession.start();
                // The session is cached only after start returns, so a failed start leaves the
                // cache empty.
                setCache("tunnel", newSession);
            }
        }
    }

    default int getLocalGatewayTunnelPort() {
        var cache = getCache("tunnel", GatewayTunnelSession.class, null);
        if (cache == null) {
            // -1 means no tunnel session is cached.
            return -1;
        }

        return cache.getLocalPort();
    }

    default void stopGatewayTunnelIfNeeded() {
        synchronized (this) {
            var existing = (GatewayTunnelSession) getCache("tunnel", GatewayTunnelSession.class, null);
            if (existing != null) {
                // The cache is cleared before stopping, so it no longer holds the session even if
                // stop throws.
                setCache("tunnel", null);
                existing.stop();
            }
        }
    }

    @Override
    default void finalizeStore() {
        try {
            SingletonSessionStore.super.finalizeStore();
        } finally {
            stopGatewayTunnelIfNeeded();
        }
    }
}
