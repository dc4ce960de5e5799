/*
 * Base for SSH tunnel stores that each run a single GatewayTunnelSession on a tunnel host and
 * start it when the store is initialized. newSession asks the host store to build the session and
 * turns on restart after death. Subclasses supply the tunnel arguments through toTunnelArguments.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.StartOnInitStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public abstract class SshTunnelStore implements SingletonSessionStore<GatewayTunnelSession>, StartOnInitStore {

    protected static String formatAddress(String bindAddress) {
        if (bindAddress.contains(":") && !bindAddress.contains("[") && !bindAddress.contains("]")) {
            return "[" + bindAddress + "]";
        }

        return bindAddress;
    }

    @Override
    public GatewayTunnelSession newSession() {
        var forwarderSession =
                (GatewayTunnelSession) ((TunnelHostStore) getHost().getStore()).createTunnelSession(this);
        forwarderSession.setRestartOnDeath(true);
        return forwarderSession;
    }

    @Override
    public Class<?> getSessionClass() {
        return GatewayTunnelSession.class;
    }

    public abstract String toTunnelArguments();

    private final DataStoreEntryRef<TunnelHostStore> host;

    @Override
    public void checkComplete() {
        // The host reference is checked for type and for null before completeness is delegated to
        // the host entry itself.
        Validators.isType(host, TunnelHostStore.class);
        Validators.nonNull(host);
        host.checkComplete();
    }

    @Override
    public void startOnInit() {
        startSessionIfNeeded();
    }
}
