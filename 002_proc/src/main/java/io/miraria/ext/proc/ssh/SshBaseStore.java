/*
 * Abstract base for SSH connection stores: subclasses supply host, port, user, identity and flags,
 * and this class turns them into one shell-control configuration used both for opening shells and
 * for port-forwarding tunnel sessions. Gateways are followed into an ordered chain, most distant
 * first. The unbroken run of jump servers at the near end of that chain is passed on as jump
 * servers, and when the direct gateway is in that run no separate local gateway tunnel is
 * requested. Shells and tunnels both call startGatewayTunnelIfNeeded before building their
 * configuration.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellSession;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Value
@NonFinal
@EqualsAndHashCode
@ToString
public abstract class SshBaseStore<T extends ShellStoreState>
        implements NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                SingletonSessionStore<ShellSession>,
                StatefulDataStore<T>,
                UserScopeStore,
                DesktopBaseStore,
                io.miraria.ext.proc.d,
                io.miraria.ext.proc.tunnel.j {

    /**
     * The config host name is derived from the entry name with every non-word character turned
     * into "_", so "my host.1" becomes "my_host_1_miraria". Entries not yet in storage use
     * "config_miraria".
     */
    protected String distinctConfigHostName() {
        var entry = getSelfEntry();
        var base = DataStorage.get().getStoreEntries().contains(entry)
                ? entry.getName().replaceAll("\\W", "_")
                : "config";
        return base + "_miraria";
    }

    public abstract d toConfigHost();

    @Override
    public DataStore getNetworkParent() {
        // With no gateway, this store has no network parent and null is returned.
        if (getGateway() != null) {
            return getGateway().getStore();
        } else {
            return null;
        }
    }

    @Override
    public String getTunnelHostName() {
        return getHostAddress().get();
    }

    @Override
    public boolean isLocallyTunnelable() {
        // Tunnels can be opened locally only while the store is allowed to interact with the
        // system.
        return !dontInteractWithSystem();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int originPort, int targetPort, String targetHost) {
        // The target port becomes the remote port and the target host becomes the remote address.
        // The origin port is passed through unchanged.
        return createTunnelSession(io.miraria.ext.proc.tunnel.c.builder()
                .originPort(originPort)
                .remotePort(targetPort)
                .remoteAddress(targetHost)
                .build());
    }

    /**
     * Walks gateway links outward and inserts each one at the front, so the result ends with the
     * direct gateway. For this → B → A, the result is [A, B]. The walk stops at the first gateway
     * whose store is not an SSH store, and that gateway is left out.
     */
    private List<SshBaseStore<?>> getGatewayChain() {
        var chain = new ArrayList<SshBaseStore<?>>();
        SshBaseStore<?> current = this;
        while (current.getGateway() != null) {
            if (current.getGateway() == null) {
                break;
            }

            var newStore = current.getGateway().getStore();
            // A non-SSH gateway, such as a local or container shell, ends the chain here, so
            // anything beyond it is ignored.
            if (!(newStore instanceof SshBaseStore<?>)) {
                break;
            }

            current = (SshBaseStore<?>) newStore;
            chain.addFirst(current);
        }
        return chain;
    }

    /**
     * Scans from the direct gateway outward and stops at the first gateway that is not a jump
     * server, keeping the most-distant-first order. For [A full, B jump, C jump], where C is the
     * direct gateway, the result is [B, C]. If C is a full server, the result is empty.
     */
    public List<SshBaseStore<?>> getJumpServerChain() {
        var full = getGatewayChain();
        var chain = new ArrayList<SshBaseStore<?>>();
        for (int i = full.size() - 1; i >= 0; i--) {
            var current = full.get(i);
            if (!current.isJumpServer()) {
                break;
            }
            chain.addFirst(current);
        }
        return chain;
    }

    protected void checkValidGatewayChain() {
        // The chain starts with the most distant gateway
        var full = getGatewayChain();
        // For [A full, B jump], B comes after a full server, so this throws. For [B jump, A full],
        // it passes.
        var foundNonJumpServer = false;
        for (int i = 0; i < full.size(); i++) {
            var current = full.get(i);

            // We cannot have full ssh servers before an actual jump server
            if (!current.isJumpServer()) {
                foundNonJumpServer = true;
                continue;
            }

            if (foundNonJumpServer) {
                // The error event gets a link to the SSH gateway documentation before the
                // exception is rethrown to the caller.
                var exc = new ValidationException(AppI18n.get("invalidSshGatewayChain"));
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(exc)
                        .documentationLink(DocumentationLink.SSH_GATEWAYS));
                throw exc;
            }
        }
    }

    private boolean useGatewayAsJumpServer() {
        if (getGateway() == null) {
            return false;
        }

        // True only when the direct gateway is an SSH jump server in the near-end run. The
        // contains check relies on the value equality that @EqualsAndHashCode generates.
        return getJumpServerChain().contains(getGateway().getStore());
    }

    @Override
    public io.miraria.ext.proc.tunnel.m createTunnelSession(io.miraria.ext.proc.tunnel.k request) {
        // All work happens inside the supplier, so the gateway tunnel is started only when the
        // session is actually created.
        return io.miraria.ext.proc.tunnel.m.a(request, () -> {
            startGatewayTunnelIfNeeded();

            var builder = buildShellControlConfig();
            var config = builder.ct()
                    .tunnelArguments(request.toTunnelArguments())
                    .build();
            // This check runs after the configuration is built. Its message names the gateway
            // entry that cannot forward ports.
            if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost() && !canTunnelToGatewayHost()) {
                throw new UnsupportedOperationException(
                        "Intermediate system " + getGateway().get().getName() + " does not support tunneling");
            }
            return s.a(ProcessControlProvider.get().createLocalProcessControl(true), config);
        });
    }

    /**
     * Collects every connection setting from the subclass getters. The base-command callback
     * ignores its arguments and rebuilds the command on each call. The secret id is looked up
     * lazily through a supplier. The jump-server list comes from getJumpServerChain, most distant
     * first.
     */
    public t buildShellControlConfig() {
        return t.cs()
                .baseCommand((shellControl, cc) -> {
                    return buildBaseCommand();
                })
                .additionalConfig(buildBaseConfig().orElse(null))
                .displayHostName(getHostAddress().get())
                .password(getPassword())
                .identity(getIdentityStrategy())
                .checkLocalhostKey(false)
                .forwardX11(hasX11Forward())
                .noInteraction(dontInteractWithSystem())
                .additionalOptions(getAdditionalOptions())
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .jumpServers(getJumpServerChain())
                .build();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return hasX11Forward();
    }

    @Override
    public void runDesktopApplication(String targetCookie, DesktopApplicationStore app) {
        // The singleton session must be running before getSession() can supply a shell control.
        startSessionIfNeeded();
        ShellControl shellControl = getSession().getShellControl();
        shellControl.command(app.getFullCommand()).execute();
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Until the state has recorded a dialect, bash is assumed.
        return getState().getShellDialect() != null ? getState().getShellDialect() : ShellDialects.BASH;
    }

    protected abstract boolean dontInteractWithSystem();

    protected abstract boolean hasX11Forward();

    public abstract SecretRetrievalStrategy getPassword();

    @Override
    public abstract DataStoreEntryRef<ShellStore> getGateway();

    @Override
    public String getGatewayTunnelTargetIp() {
        return getHostAddress().get();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        return getPort();
    }

    @Override
    public boolean shouldTunnelToGatewayHost() {
        // A developer preference can switch off gateway tunnels entirely. A jump-server gateway
        // never gets its own tunnel, because it is passed as a jump server instead.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue() && !useGatewayAsJumpServer();
    }

    public abstract HostAddress getHostAddress();

    public abstract UsernameStrategy getUser();

    public abstract int getPort();

    protected abstract CommandBuilder buildBaseCommand();

    public abstract boolean isJumpServer();

    protected Optional<d> buildBaseConfig() {
        return Optional.empty();
    }

    protected abstract SshIdentityStrategy getIdentityStrategy();

    public String toSummary() {
        // For example, a fixed user "root", host "example" and port 22 give "root@example:22".
        // Without a fixed username this becomes "example:22", and a null address gives "?:22". The
        // host name is formatted with Integer.MAX_VALUE as its length limit.
        return getUser().getFixedUsername().map(s -> s + "@").orElse("")
                + (getHostAddress() != null
                        ? DataStoreFormatter.formatHostName(getHostAddress().get(), Integer.MAX_VALUE)
                        : "?") + ":" + getPort();
    }

    protected String getEffectiveHostName() {
        // When a gateway tunnel session is in use, the connection goes to the local end of that
        // tunnel instead of the real host.
        if (!usesGatewayTunnelSession()) {
            return getHostAddress().get();
        } else {
            return "localhost";
        }
    }

    protected int getEffectivePort() {
        if (!usesGatewayTunnelSession()) {
            return getPort();
        } else {
            // Paired with "localhost" above, this gives localhost:<forwarded port> instead of
            // host:22.
            return getLocalGatewayTunnelPort();
        }
    }

    protected abstract boolean hasTunnels();

    /**
     * Null by default, meaning no extra options. Subclasses override this to add their own.
     */
    protected d getAdditionalOptions() {
        return null;
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlFunction() {

            @Override
            public ShellControl control() {
                // Each control() call starts the gateway tunnel first and then builds a fresh
                // configuration, in the same order as createTunnelSession.
                startGatewayTunnelIfNeeded();

                var config = buildShellControlConfig();
                var c = s.a(ProcessControlProvider.get().createLocalProcessControl(true), config);
                return c;
            }
        };
    }
}
