/*
 * Immutable, JSON-serializable settings for an RDP connection whose traffic runs through a tunnel
 * on another host, with one tunnel session at a time. newSession picks a free local port and asks
 * the tunnel host's store to forward it to the target port at localhost. retrieveConfig then
 * points the RDP full address at that local port, so a session must be started before the config
 * is built. The username and password come from the store's own identity first and fall back to
 * the tunnel host's identity when that host carries one.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.SystemState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.host.HostAddressIdentityStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Value
@Jacksonized
@JsonTypeName("rdpTunnel")
public class RdpTunnelStore extends RdpBaseStore implements SelfReferentialStore, SingletonSessionStore<NetworkTunnelSession>,
	DesktopBaseStore {

    DataStoreEntryRef<NetworkTunnelStore> tunnelHost;
    Integer port;
    String additionalOptions;
    IdentityValue identity;

	@Override
	public void checkComplete() throws Throwable {
        // The null check comes first because every later step dereferences tunnelHost.
        Validators.nonNull(tunnelHost);
        NetworkTunnelStore.checkTunnelable(tunnelHost);
        tunnelHost.checkComplete();
        Validators.nonNull(port);
	}

    @Override
    public NetworkTunnelSession newSession() {
        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        // checkComplete rejects a null port, so the 3389 fallback applies only to a store that was
        // never validated.
        int targetPort = port != null ? port : 3389;
        return tunnelHost.getStore().createTunnelSession(localPort, targetPort, "localhost");
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    private int getTunnelPort() {
        // The session is dereferenced directly, so a session must have been started before this is
        // called.
        return getSession().getLocalPort();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        // The store's identity is used only when it holds a password. Otherwise the tunnel host's
        // identity is used, and null is returned when neither applies.
        if (identity != null && identity.unwrap().getPassword() != null) {
            return identity.unwrap().getPassword();
        }

        var tunneledStore = getTunnelHost().getStore();
        if (tunneledStore instanceof HostAddressIdentityStore linuxHost) {
            return linuxHost.getIdentity().unwrap().getPassword();
        }

        return null;
    }

    @Override
    public void runDesktopApplication(String name, DesktopApplicationStore app) {
        startSessionIfNeeded();
        var path = app.getPath();
        // The application path is added to the allow list before the app launch configuration is
        // built and run.
        RdpDesktopHelper.addToAllowList(this, path);
        var config = createLaunchAppConfig(name, path, app.getArguments(), retrieveConfig());
        launchConfig(config, true, true);
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        var tunneledStore = getTunnelHost().getStore();
        // The dialect is taken only from a stateful tunnel host whose state is a SystemState;
        // anything else falls back to CMD.
        if (tunneledStore instanceof StatefulDataStore<?> statefulDataStore && statefulDataStore.getState() instanceof SystemState linuxState) {
            return linuxState.getShellDialect();
        }

        return ShellDialects.CMD;
    }

    @Override
    protected RdpConfig retrieveConfig() {
        // The identity's user takes precedence, otherwise the tunnel host's user is used
        var username = identity != null && identity.unwrap().getUsername().hasUser()
                ? identity.unwrap().getUsername().retrieveUsername()
                : getTunnelHost().getStore() instanceof HostAddressIdentityStore linuxStore
                        ? linuxStore.getIdentity().unwrap().getUsername().retrieveUsername()
                        : null;

        // The user's options are parsed first. The fixed keys are then put first, which overrides
        // any user value under the same key and moves it to the front. For example, the final
        // order is username, full address, auto connect, followed by the remaining user options.
        var base = RdpConfig.parseContent(additionalOptions);
        var map = new LinkedHashMap<>(base.getContent());
        map.putFirst("auto connect", new RdpConfig.TypedValue("i", "1"));
        map.putFirst("full address", new RdpConfig.TypedValue("s", "localhost:" + getTunnelPort()));

        if (username != null) {
            map.putFirst("username", new RdpConfig.TypedValue("s", username));
        }

        return new RdpConfig(map);
    }

    @Override
    protected String getDisplayName() {
        // The display name is taken from the tunnel host's entry, not from this store's own entry.
        return getTunnelHost().get().getName();
    }
}
