/*
 * Describes a VNC server reached through a tunnel host. A singleton session opens a tunnel from a
 * random local port toward the configured port, and the VNC client then connects to localhost at
 * that local port. Credentials come from an identity, and desktop applications run through the
 * tunnel session's shell, with display numbers derived from the port.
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
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.Optional;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("vnc")
@SuperBuilder
@Value
@Jacksonized
public class VncTunnelStore implements DataStore, SelfReferentialStore, SingletonSessionStore<NetworkTunnelSession>, UserScopeStore, VncBaseStore, DesktopBaseStore {

    DataStoreEntryRef<NetworkTunnelStore> tunnelHost;

    DataStoreEntryRef<ShellStore> system;
    Integer port;

    IdentityValue identity;

    @Override
    public void checkComplete() {
        // All four fields are required. In addition, the tunnel host must be tunnelable and
        // complete, and the identity must be complete, including its password setting.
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
        // Each new session picks a fresh random local port. It then asks the tunnel host's store
        // to forward that port to the VNC port at localhost.
        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        return ((NetworkTunnelStore) tunnelHost.getStore())
                .createTunnelSession(localPort, port, "localhost");
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    @Override
    public void stopSessionIfNeeded() {
        var model = BrowserFullSessionModel.DEFAULT;
        // Before the singleton session stops, each open tab whose entry is this store's own entry,
        // matched by reference, is closed synchronously, so no tab keeps using the tunnel after it
        // ends.
        model.getSessionEntriesSnapshot().stream()
                .filter(e -> {
                    if (!(e instanceof BrowserStoreSessionTab s)) {
                        return false;
                    }

                    return s.getEntry().get() == getSelfEntry();
                })
                .forEach(s -> {
                    model.closeSync(s);
                });

        SingletonSessionStore.super.stopSessionIfNeeded();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }

    @Override
    public void runDesktopApplication(String launch, DesktopApplicationStore app) {
        // Makes sure the tunnel session exists, because the command runs on its shell control.
        startSessionIfNeeded();
        var cmd = app.getFullCommand();
        // For example, port 5901 gives DISPLAY :1 and WAYLAND_DISPLAY wayland-1.
        cmd.fixedEnvironment("DISPLAY", ":" + getDisplay());
        cmd.fixedEnvironment("WAYLAND_DISPLAY", "wayland-" + getDisplay());
        ((NetworkTunnelSession) getSession())
                .getShellControl()
                .command(cmd)
                .execute();
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        return ShellDialects.BASH;
    }

    public int getDisplay() {
        // Ports 5900 to 5999 map to display numbers 0 to 99. Any other port, such as 5800, falls
        // back to display 0.
        if (port >= 5900 && port < 6000) {
            return port - 5900;
        }

        return 0;
    }

    @Override
    public String getEffectiveHost() {
        return "localhost";
    }

    @Override
    public int getEffectivePort() {
        // Returns the session's forwarded local port, or -1 while no session exists.
        return Optional.ofNullable((NetworkTunnelSession) getSession()).map(networkTunnelSession -> networkTunnelSession.getLocalPort()).orElse(-1);
    }

    @Override
    public String retrieveUser() {
        if (identity == null) {
            return null;
        }

        var id = identity.unwrap();
        // Returns null when the identity has no user, which makes the tab prompt for a username.
        if (!id.getUsername().hasUser()) {
            return null;
        }

        return id.getUsername().retrieveUsername();
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // A null identity gives a null strategy, and the tab then sends an empty password.
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    @Override
    public boolean isPerUser() {
        return identity != null && identity.isPerUser();
    }
}
