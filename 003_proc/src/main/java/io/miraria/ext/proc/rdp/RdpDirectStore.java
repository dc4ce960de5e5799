/*
 * Describes an RDP target reached either directly by host and port or through an associated host
 * entry, optionally via a network tunnel. When a gateway applies, newSession opens a tunnel on a
 * random free local port. While that session exists, getEffectiveHost and getEffectivePort point
 * at localhost and the tunnel's local port. retrieveConfig combines these with the identity's
 * username and the user's extra options into the config that the base class launches. The store
 * can also be turned into an abstract host and re-attached under one.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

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
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("rdpSimple")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RdpDirectStore extends RdpBaseStore
        implements SingletonSessionStore<NetworkTunnelSession>, UserScopeStore, DesktopBaseStore, AbstractHostTransformStore {

    /**
     * When set, this entry's address is used instead of host, and its gateway, if it has one, is
     * preferred over gateway.
     */
    DataStoreEntryRef<HostAddressGatewayStore> associatedHost;
    String host;
    DataStoreEntryRef<NetworkTunnelStore> gateway;
    Integer port;
    String domain;
    /**
     * Free-form extra RDP options, parsed by RdpConfig.parseContent both in checkComplete and when
     * the config is built.
     */
    String additionalOptions;
    IdentityValue identity;

    /**
     * Returns null when no gateway applies, meaning no tunnel is opened; otherwise it tunnels from
     * a random local port to port on the associated host's address or on host.
     */
    @Override
    public final NetworkTunnelSession newSession() {
        var g = getGateway();
        if (g == null) {
            return null;
        }

        var port = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        return g.getStore().createTunnelSession(
                port, this.port, associatedHost != null ? associatedHost.getStore().getHostAddress().get() : this.host);
    }

    @Override
    public final Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    public final String getEffectiveHost() {
        // An active session means traffic goes through the local end of the tunnel, hence
        // localhost.
        var session = (NetworkTunnelSession) getSession();
        if (session != null) {
            return "localhost";
        }

        if (associatedHost != null) {
            return associatedHost.getStore().getHostAddress().get();
        }

        return host;
    }

    public final int getEffectivePort() {
        // Example: with port 3389 and a tunnel whose local port is 52000, the result is 52000;
        // with no session it is 3389.
        var session = (NetworkTunnelSession) getSession();
        if (session != null) {
            return session.getLocalPort();
        }

        return port;
    }

    @Override
    public final boolean isPerUser() {
        return identity != null && identity.isPerUser();
    }


    /**
     * The associated host's gateway wins when it has one; otherwise this store's own gateway field
     * is returned, even when associatedHost is set.
     */
    public final DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        return associatedHost != null && associatedHost.getStore().getGateway() != null ? associatedHost.getStore().getGateway() : gateway;
    }

    /**
     * Requires either a complete associated host or a host, and always requires port and identity.
     * Parsing additionalOptions here lets a parse error surface during validation instead of at
     * launch.
     */
    @Override
    public final void checkComplete() {
        if (associatedHost != null) {
            associatedHost.checkComplete();
        } else {
            Validators.nonNull(host);
        }

        Validators.nonNull(port);
        Validators.nonNull(identity);

        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();

        RdpConfig.parseContent(additionalOptions);
    }

    @Override
    protected final SecretRetrievalStrategy getPassword() {
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    /**
     * Each putFirst moves its key to the front and replaces any user-supplied value of the same
     * name. With target "db1:3389", the map therefore starts with username, then full address
     * "db1:3389", followed by the remaining parsed options in their order.
     */
    @Override
    protected final RdpConfig retrieveConfig() {
        var target = getEffectiveHost() + ":" + getEffectivePort();
        var base = RdpConfig.parseContent(additionalOptions);
        var newConfig = new LinkedHashMap<>(base.getContent());
        newConfig.putFirst("full address", new RdpConfig.TypedValue("s", target));
        newConfig.putFirst(
                "username",
                new RdpConfig.TypedValue(
                        "s", identity.unwrap().getUsername().retrieveUsername()));
        return new RdpConfig(newConfig);
    }

    @Override
    protected final String getDisplayName() {
        return getSelfEntry().getName();
    }

    @Override
    public final boolean supportsDesktopAccess() {
        return true;
    }

    /**
     * Only a store that still holds its own host and gateway can be turned into an abstract host.
     */
    @Override
    public final boolean canConvertToAbstractHost() {
        return associatedHost == null;
    }

    @Override
    public final AbstractHostStore createAbstractHostStore() {
        return AbstractHostStore.builder().host(host).gateway(gateway).build();
    }

    /**
     * Host and gateway are cleared so that the new parent supplies both through associatedHost.
     */
    @Override
    public final AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> abstractHostStore) {
        return toBuilder().host(null).gateway(null).associatedHost(abstractHostStore.asNeeded()).build();
    }
}
