/*
 * Describes a direct RDP connection to a host, given either as a plain address or through an
 * associated host entry, optionally reached through a tunnel gateway. When a gateway is available,
 * newSession opens a tunnel from a random local port. While that session exists, getEffectiveHost
 * and getEffectivePort point at "localhost" and the tunnel's local port instead of the remote
 * address. retrieveConfig builds the RDP config from those values, the identity's user name and
 * the parsed additional options. The base class uses it to launch the client.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.base.host.AbstractHostTransformStore;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("rdpSimple")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class RdpDirectStore extends RdpBaseStore
        implements SingletonSessionStore<NetworkTunnelSession>,
                UserScopeStore,
                DesktopBaseStore,
                AbstractHostTransformStore {

    /**
     * When set, this takes precedence over host for the address, and it may also supply the
     * gateway.
     */
    private final DataStoreEntryRef<HostAddressStore> associatedHost;
    private final String host;
    private final DataStoreEntryRef<NetworkTunnelStore> gateway;
    private final Integer port;
    private final String domain;
    private final String additionalOptions;
    private final IdentityValue identity;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // Identity dependencies are included only when an identity is set.
        return DataStoreDependencies.of(associatedHost, gateway, identity != null ? identity.getDependencies() : null);
    }

    @Override
    @SneakyThrows
    public NetworkTunnelSession newSession() {
        var remoteHost = getGateway();
        if (remoteHost == null) {
            return null;
        }

        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        return remoteHost
                .getStore()
                .createTunnelSession(
                        localPort,
                        port,
                        getEffectiveHost());
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    /**
     * With an active session, the tunnel's local end is the target. Otherwise the associated
     * host's address is refreshed before it is read, and the plain host is used only when there is
     * no associated host.
     */
    private String getEffectiveHost() {
        var session = (NetworkTunnelSession) getSession();
        if (session != null) {
            return "localhost";
        } else {
            if (associatedHost != null) {
                associatedHost.getStore().refreshHostAddressOrThrow();
                return associatedHost.getStore().getHostAddress().get();
            }

            return host;
        }
    }

    /**
     * This pairs with getEffectiveHost. For example, a tunnel on local port 53012 yields
     * "localhost:53012" in the full address.
     */
    public int getEffectivePort() {
        var session = (NetworkTunnelSession) getSession();
        if (session != null) {
            return session.getLocalPort();
        } else {
            return port;
        }
    }

    @Override
    public boolean isPerUser() {
        // Per-user scope comes only from the identity; a missing identity counts as shared.
        if (identity != null && identity.isPerUser()) {
            return true;
        }

        return false;
    }

    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        // A tunnel gateway provided by the associated host overrides the gateway field; otherwise
        // the field is returned, which may be null.
        if (associatedHost != null && associatedHost.getStore() instanceof HostAddressGatewayStore h) {
            if (h.getTunnelGateway() != null) {
                return h.getTunnelGateway();
            }
        }

        return gateway;
    }

    /**
     * A host is required only when no associated host is set. Parsing the additional options here
     * makes malformed options fail validation rather than launch.
     */
    @Override
    public void checkComplete() {
        if (associatedHost == null) {
            Validators.nonNull(host);
        }
        Validators.nonNull(port);
        Validators.nonNull(identity);
        // The identity is validated in three ways: as a whole, for its user name and for its
        // password.
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        RdpConfig.parseContent(additionalOptions);

        if (gateway != null) {
            gateway.checkComplete();
        }
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    @Override
    protected RdpConfig retrieveConfig() {
        // putFirst moves each key to the front and replaces any value from the additional options.
        // So the computed address and user name always win, with username ending up first.
        var addr = getEffectiveHost() + ":" + getEffectivePort();
        var content = RdpConfig.parseContent(additionalOptions);
        var newContent = new LinkedHashMap<>(content.getContent());
        newContent.putFirst("full address", new RdpConfig.TypedValue("s", addr));
        newContent.putFirst(
                "username", new RdpConfig.TypedValue("s", identity.unwrap().getUsername().retrieveUsername()));
        return new RdpConfig(newContent);
    }

    @Override
    protected String getDisplayName() {
        return getSelfEntry().getName();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }

    /**
     * Conversion is offered only while the connection is not already attached to an associated
     * host.
     */
    @Override
    public boolean canConvertToAbstractHost() {
        return associatedHost == null;
    }

    @Override
    public AbstractHostStore createAbstractHostStore() {
        return AbstractHostStore.builder()
                .host(host)
                .gateway(gateway)
                .build();
    }

    @Override
    public AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> abstractHostStore) {
        // The copy drops its own host and gateway, so both are then resolved through the new
        // parent entry.
        return toBuilder().host(null).gateway(null).associatedHost(abstractHostStore.asNeeded()).build();
    }
}
