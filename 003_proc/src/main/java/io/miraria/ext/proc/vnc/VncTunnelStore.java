/*
 * Holds one VNC connection as an immutable, JSON-serialisable value: a tunnel host, the shell
 * system behind it, a remote port and an identity. Its singleton session is a network tunnel from
 * a random free local port to the remote port, so viewers connect to localhost at that local port.
 * Desktop applications run through the same session's shell, with display variables derived from
 * the port. Stopping the session first closes the browser tabs opened for this entry.
 */
package io.miraria.ext.proc.vnc;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.Validators;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("vnc")
public class VncTunnelStore
        implements DataStore,
                SelfReferentialStore,
                SingletonSessionStore<NetworkTunnelSession>,
                UserScopeStore,
                VncBaseStore,
                DesktopBaseStore {

    DataStoreEntryRef<NetworkTunnelStore> tunnelHost;
    DataStoreEntryRef<ShellStore> system;
    Integer port;
    IdentityValue identity;

    /**
     * Requires a tunnelable tunnel host, a system of type ShellStore, a port, and a complete
     * identity that includes its password.
     */
    public void checkComplete() {
        Validators.nonNull(tunnelHost);
        NetworkTunnelStore.checkTunnelable(tunnelHost);
        tunnelHost.checkComplete();
        Validators.nonNull(system);
        Validators.isType(system, ShellStore.class);
        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
    }

    @Override
    public NetworkTunnelSession newSession() {
        // A random free local port is picked each time a session is created, and it is forwarded
        // to the stored remote port on the tunnel host.
        var freePort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        return tunnelHost.<NetworkTunnelStore>getStore().createTunnelSession(freePort, port, "localhost");
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    @Override
    public void stopSessionIfNeeded() {
        var model = BrowserFullSessionModel.DEFAULT;
        // Tabs are matched by reference against this store's own entry and closed synchronously
        // before the session stops. The loop iterates over a snapshot of the session entries.
        model.getSessionEntriesSnapshot().stream()
                .filter(browserSessionTab -> {
                    if (browserSessionTab instanceof BrowserStoreSessionTab browserStoreSessionTab
                            && browserStoreSessionTab.getEntry().get() == getSelfEntry()) {
                        return true;
                    }

                    return false;
                })
                .forEach(browserSessionTab -> {
                    model.closeSync(browserSessionTab);
                });

        SingletonSessionStore.super.stopSessionIfNeeded();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }

    @Override
    public void runDesktopApplication(String name, DesktopApplicationStore store) {
        // The session has to be running first, because the command is executed in the tunnel
        // session's shell.
        startSessionIfNeeded();
        var command = store.getFullCommand();
        // Both the X11 and Wayland variables point at the display number derived from the port.
        // For example, port 5901 gives DISPLAY=:1 and WAYLAND_DISPLAY=wayland-1.
        command.fixedEnvironment("DISPLAY", ":" + getDisplay()).fixedEnvironment("WAYLAND_DISPLAY", "wayland-" + getDisplay());
        getSession().getShellControl().command(command).execute();
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        return ShellDialects.BASH;
    }

    public int getDisplay() {
        // Ports 5900 to 5999 map to displays 0 to 99, and any other port falls back to display 0.
        // For example, 5905 gives 5 and 6001 gives 0.
        if (port >= 5900 && port < 6000) {
            return port - 5900;
        } else {
            return 0;
        }
    }

    @Override
    public String getEffectiveHost() {
        return "localhost";
    }

    @Override
    public int getEffectivePort() {
        NetworkTunnelSession session = getSession();
        // A value of -1 means no tunnel session exists yet, so there is no local port to connect
        // to.
        return session != null ? session.getLocalPort() : -1;
    }

    @Override
    public String retrieveUser() {
        // A missing identity, or one without a username, yields null instead of failing.
        if (identity == null) {
            return null;
        }

        var u = identity.unwrap();
        if (u.getUsername().hasUser()) {
            return u.getUsername().retrieveUsername();
        } else {
            return null;
        }
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    @Override
    public boolean isPerUser() {
        // The store counts as per-user only when an identity is set and that identity reports
        // itself as per-user.
        return identity != null && identity.isPerUser();
    }
}
