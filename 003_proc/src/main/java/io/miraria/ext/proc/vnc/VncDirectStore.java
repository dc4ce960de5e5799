/*
 * Holds one direct VNC connection's settings and can run a network tunnel session that forwards a
 * random free local port to the target through a gateway. The target is either a linked host entry
 * or a typed host name, and the link wins wherever the address is read; the gateway likewise comes
 * from the linked host when that host has one. Once a session exists, the effective host and port
 * become localhost and the local port, so callers start the session before reading them. Stopping
 * the session first closes the browser tabs opened for this entry.
 */
package io.miraria.ext.proc.vnc;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.Validators;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.base.host.AbstractHostTransformStore;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.identity.IdentityValue;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("vncDirect")
public class VncDirectStore
        implements DataStore,
                SelfReferentialStore,
                SingletonSessionStore<NetworkTunnelSession>,
                UserScopeStore,
                VncBaseStore,
                AbstractHostTransformStore {

    /**
     * When set, this linked entry supplies the address and, if it has one, the gateway, overriding
     * host and gateway.
     */
    DataStoreEntryRef<HostAddressGatewayStore> associatedHost;
    DataStoreEntryRef<NetworkTunnelStore> gateway;
    String host;
    Integer port;
    IdentityValue identity;

    @Override
    public NetworkTunnelSession newSession() {
        // Reads the effective gateway, so a linked host's gateway is used over this store's own;
        // with no gateway no session is created.
        var gatewayRef = getGateway();
        if (gatewayRef == null) {
            return null;
        }

        var lport = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        // For example, a free local port 50123 is forwarded to port 5900 on the linked host's
        // address, or on the typed host when there is no link.
        var session =
                gatewayRef.getStore().createTunnelSession(
                        lport, port, associatedHost != null ? associatedHost.getStore().getHostAddress().get() : host);
        return session;
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    @Override
    public void stopSessionIfNeeded() {
        // Close all browser tabs associated to the same VNC connection
        var model = BrowserFullSessionModel.DEFAULT;
        var tabs = model.getSessionEntriesSnapshot();
        // Tabs are matched by identity against this store's own entry, so only tabs of this exact
        // connection are closed, synchronously, before the tunnel stops.
        tabs.stream()
                .filter(t -> {
                    if (!(t instanceof BrowserStoreSessionTab)) {
                        return false;
                    }

                    var st = (BrowserStoreSessionTab) t;
                    if (st.getEntry().get() != this.getSelfEntry()) {
                        return false;
                    }

                    return true;
                })
                .forEach(browserSessionTab -> {
                    model.closeSync(browserSessionTab);
                });
        SingletonSessionStore.super.stopSessionIfNeeded();
    }

    @Override
    public String getEffectiveHost() {
        var session = getSession();
        if (session != null) {
            // With a tunnel running the client connects locally, whatever the target host is.
            return "localhost";
        }

        return associatedHost != null ? associatedHost.getStore().getHostAddress().get() : host;
    }

    public int getEffectivePort() {
        var session = getSession();
        // Unboxing port throws when it is null and no session exists; checkComplete requires a
        // port.
        return session != null ? session.getLocalPort() : port;
    }

    @Override
    public boolean isPerUser() {
        return identity != null && identity.isPerUser();
    }

    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        // The store's own gateway field is only the fallback when the linked host has no gateway
        // or there is no link.
        return associatedHost != null && associatedHost.getStore().getGateway() != null
                ? associatedHost.getStore().getGateway()
                : gateway;
    }

    @Override
    public void checkComplete() {
        // A linked host is validated in place of the typed host, so host may be null only when a
        // link exists.
        if (associatedHost != null) {
            associatedHost.checkComplete();
        } else {
            Validators.nonNull(host);
        }
        Validators.nonNull(port);
        Validators.nonNull(identity);
        // Safe to dereference because the nonNull check above has already rejected a missing
        // identity.
        identity.checkComplete();
        identity.checkCompletePassword();
    }

    @Override
    public String retrieveUser() {
        if (identity == null) {
            return null;
        }

        var store = identity.unwrap();
        // Identities without a user yield null rather than an empty name.
        var requiresUser = store.getUsername().hasUser();
        if (!requiresUser) {
            return null;
        }

        return store.getUsername().retrieveUsername();
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        if (identity == null) {
            return null;
        }

        var store = identity.unwrap();
        return store.getPassword();
    }

    @Override
    public boolean canConvertToAbstractHost() {
        // Only stores with a typed host convert, because the abstract host is built from host and
        // gateway.
        return associatedHost == null;
    }

    @Override
    public AbstractHostStore createAbstractHostStore() {
        return AbstractHostStore.builder().host(host).gateway(gateway).build();
    }

    @Override
    public AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> newParent) {
        // Host and gateway are cleared so the new parent entry alone supplies the address and
        // gateway.
        return toBuilder().host(null).gateway(null).associatedHost(newParent.asNeeded()).build();
    }
}
