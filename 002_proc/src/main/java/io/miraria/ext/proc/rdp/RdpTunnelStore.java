/*
 * Holds an RDP connection that is reached through a port tunnel over another host: the tunnel
 * host, remote port, identity and extra RDP options. It opens a tunnel session on demand and
 * builds an RDP config that points the client at the tunnel's local end. Every launch starts the
 * session first, because the config's address reads the session's local port. The username and
 * password come from the identity when it supplies them, and otherwise from the tunnel host's
 * store.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("rdpTunnel")
@SuperBuilder
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RdpTunnelStore extends a
        implements SelfReferentialStore, SingletonSessionStore<NetworkTunnelSession>, DesktopBaseStore {

    DataStoreEntryRef<io.miraria.ext.proc.ssh.b<?>> tunnelHost;
    Integer port;
    String additionalOptions;
    IdentityValue identity;

    @Override
    public void checkComplete() {
        // Order matters here: the null check guards the type check and the host's own completeness
        // check that follow.
        Validators.nonNull(tunnelHost);
        Validators.isType(tunnelHost, io.miraria.ext.proc.ssh.b.class);
        tunnelHost.checkComplete();
        Validators.nonNull(port);
    }

    @Override
    public NetworkTunnelSession newSession() {
        // Each new session gets a fresh random local port, and a missing port falls back to 3389.
        // For example, port 5000 asks the host store for a tunnel with localhost as the target and
        // 5000 as the remote port.
        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        var remotePort = port != null ? port : 3389;
        return tunnelHost
                .getStore()
                .createTunnelSession(localPort, remotePort, "localhost");
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    /**
     * This is valid only while a session exists, since it reads the session's local port.
     */
    private int getTunnelPort() {
        return getSession().getLocalPort();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        // An identity without a password falls back to the tunnel host's password, just as having
        // no identity does.
        if (identity == null || identity.unwrap().getPassword() == null) {
            return getTunnelHost().getStore().getPassword();
        }

        return identity.unwrap().getPassword();
    }

    @Override
    public void runDesktopApplication(String name, DesktopApplicationStore app) {
        // The session must be up before retrieveConfig reads its local port.
        startSessionIfNeeded();
        var path = app.getPath();
        g.a(this, path);
        var launch = createLaunchAppConfig(name, path, app.getArguments(), retrieveConfig());
        launchConfig(launch, true, true);
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        var state = (ShellStoreState) tunnelHost.getStore().getState();
        // When the tunnel host has no recorded state or dialect, CMD is assumed.
        if (state != null && state.getShellDialect() != null) {
            return state.getShellDialect();
        } else {
            return ShellDialects.CMD;
        }
    }

    @Override
    protected RdpConfig retrieveConfig() {
        // putFirst inserts or replaces a key and moves it to the front. The three fixed keys
        // therefore override user options of the same name, and they end up ordered username, full
        // address, auto connect, ahead of the parsed options.
        var params = RdpConfig.parseContent(additionalOptions);
        var map = new LinkedHashMap<String, RdpConfig.TypedValue>(params.getContent());
        map.putFirst("auto connect", new RdpConfig.TypedValue("i", "1"));
        map.putFirst("full address", new RdpConfig.TypedValue("s", "localhost:" + getTunnelPort()));
        // The username comes from the identity only when it has a user set; otherwise the tunnel
        // host's user is used.
        map.putFirst(
                "username",
                new RdpConfig.TypedValue(
                        "s",
                        identity != null && identity.unwrap().getUsername().hasUser()
                                ? identity.unwrap().getUsername().retrieveUsername()
                                : getTunnelHost()
                                        .getStore()
                                        .getUser()
                                        .retrieveUsername()));
        return new RdpConfig(map);
    }

    @Override
    protected String getDisplayName() {
        return getTunnelHost().get().getName();
    }
}
