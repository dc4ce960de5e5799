/*
 * Base for SSH-backed stores, where subclasses supply host, port, user, password, identity,
 * gateway and flags. Shell, SFTP and tunnel connections all start any needed gateway tunnel first.
 * They then turn these values into a config through buildShellControlConfig and run it as an
 * SshProcessControl over a local process. Gateways form a chain followed through getGateway. Jump
 * servers at its near end go into the config's jump server list, while other gateways may be
 * reached through a local tunnel, so the effective host and port become localhost and the tunnel
 * port.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.FileSystem;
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
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.host.HostAddressIdentityStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.GatewayTunnelStore;
import io.miraria.ext.proc.dialect.sftp.SftpPreferredDialect;
import io.miraria.ext.proc.tunnel.GatewayTunnelSession;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelStore;
import io.miraria.ext.proc.tunnel.TunnelHostStore;
import io.miraria.ext.proc.vm.VmSftpStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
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
                HostAddressIdentityStore,
                HostAddressTunnelStore,
                GatewayTunnelStore,
                TunnelHostStore,
        VmSftpStore {

    @Override
    public String getSftpUser() {
        // Null when the user strategy has no fixed name, which lets URL matching treat the store's
        // user as unknown.
        return getUser().getFixedUsername().orElse(null);
    }

    @Override
    public String getSftpHostAddress() {
        return getHostAddress().get();
    }

    @Override
    public int getSftpPort() {
        return getPort();
    }

    /**
     * Host alias for generated SSH config. Non-word characters become underscores, so "My
     * Server-1" gives "My_Server_1_miraria". A store not held in storage gets "config_miraria".
     */
    protected String distinctConfigHostName() {
        var local = getSelfEntry();
        var name = DataStorage.get().getStoreEntries().contains(local)
                ? local.getName().replaceAll("\\W", "_")
                : "config";
        return name + "_miraria";
    }

    public abstract SshConfig toConfigHost();

    /**
     * Null when no gateway is set.
     */
    public DataStoreEntryRef<?> getNetworkParent() {
        if (getGateway() != null) {
            return getGateway().asNeeded();
        }

        return null;
    }

    @Override
    public String getTunnelHostName() {
        return getHostAddress().get();
    }

    @Override
    public boolean isLocallyTunnelable() {
        // Stores that may not interact with the system cannot be tunneled locally.
        return !dontInteractWithSystem();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String remoteAddress) {
        return createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(localPort)
                .remotePort(remotePort)
                .remoteAddress(remoteAddress)
                .build());
    }

    /**
     * Stops at the first gateway that is not an SshBaseStore. For this -> A -> B the result is [B,
     * A], with the farthest gateway first.
     */
    private List<SshBaseStore<?>> getGatewayChain() {
        // First gateway will become first element
        var h = new ArrayList<SshBaseStore<?>>();
        SshBaseStore<?> current = this;
        while (current.getGateway() != null) {
            if (current.getGateway() == null) {
                break;
            }

            var next = current.getGateway().getStore();
            if (!(next instanceof SshBaseStore<?>)) {
                break;
            }
            var checked = (SshBaseStore<?>) next;
            h.addFirst(checked);
            current = checked;
        }
        return h;
    }

    /**
     * Scans from the nearest gateway outward and stops at the first non-jump server. For [C, B, A]
     * with A and B as jump servers and C not, the result is [B, A], keeping chain order.
     */
    public List<SshBaseStore<?>> getJumpServerChain() {
        var list = getGatewayChain();
        var servers = new ArrayList<SshBaseStore<?>>();
        for (int i = list.size() - 1; i >= 0; i--) {
            var s = list.get(i);
            if (s.isJumpServer()) {
                servers.addFirst(s);
            } else {
                break;
            }
        }
        return servers;
    }

    /**
     * Walking from the farthest gateway inward, a jump server that appears after any plain gateway
     * fails. So [jump, plain] passes and [plain, jump] throws a ValidationException, preconfigured
     * with the SSH gateway documentation link.
     */
    protected void checkValidGatewayChain() {
        var list = getGatewayChain();
        var standard = false;
        for (SshBaseStore<?> server : list) {
            if (server.isJumpServer()) {
                if (standard) {
                    var ex = new ValidationException(AppI18n.get("invalidSshGatewayChain"));
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                            .documentationLink(DocumentationLink.SSH_GATEWAYS));
                    throw ex;
                }

                continue;
            }

            standard = true;
        }
    }

    /**
     * True when the immediate gateway is itself a jump server at the near end of the chain. In
     * that case it goes into the jump server list instead of being tunneled through.
     */
    private boolean useGatewayAsJumpServer() {
        if (getGateway() == null) {
            return false;
        }

        var jumpServers = getJumpServerChain();
        return jumpServers.contains(getGateway().getStore());
    }

    @Override
    public GatewayTunnelSession createTunnelSession(SshTunnelStore tunnelArguments) {
        // The supplier builds the connection only when the session asks for it. It starts the
        // gateway tunnel before the config is built, because the config records whether the target
        // is reached through localhost.
        return GatewayTunnelSession.create(tunnelArguments, () -> {
            startGatewayTunnelIfNeeded();
            var config = buildShellControlConfig("ssh")
                    .toBuilder()
                    .tunnelArguments(tunnelArguments.toTunnelArguments())
                    .build();
            // A gateway that needs a local tunnel and is expected to carry one, but cannot tunnel,
            // is refused before any process starts.
            if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost() && !canTunnelToGatewayHost()) {
                throw new UnsupportedOperationException(
                        "Intermediate system " + getGateway().get().getName() + " does not support tunneling");
            }
            var pc = ProcessControlProvider.get().createLocalProcessControl(true);
            return SshProcessControl.create(pc, config);
        });
    }

    /**
     * The base command and secret id are passed as lambdas, so buildBaseCommand and the self-entry
     * lookup run only when the control uses them.
     */
    private SshShellControlConfig buildShellControlConfig(String executable) {
        return SshShellControlConfig.builder()
                .baseExecutable(executable)
                .baseCommand((s, b) -> buildBaseCommand())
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
    public void runDesktopApplication(String name, DesktopApplicationStore app) throws Exception {
        // Runs in the shared singleton session, starting it first if it is not running.
        startSessionIfNeeded();
        var control = getSession().getShellControl();
        control.command(app.getFullCommand()).execute();
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Falls back to bash while the shell dialect has not been detected yet.
        return getState().getShellDialect() != null ? getState().getShellDialect() : ShellDialects.BASH;
    }

    protected abstract boolean dontInteractWithSystem();

    protected abstract boolean hasX11Forward();

    public abstract SecretRetrievalStrategy getPassword();

    public abstract DataStoreEntryRef<NetworkTunnelStore> getGateway();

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
        // Tunneling to the gateway is skipped when the developer preference disables it, or when
        // the gateway serves as a jump server.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue() && !useGatewayAsJumpServer();
    }

    public abstract HostAddress getHostAddress();

    public abstract UsernameStrategy getUser();

    public abstract int getPort();

    protected abstract CommandBuilder buildBaseCommand();

    public abstract boolean isJumpServer();

    protected Optional<SshConfig> buildBaseConfig() {
        return Optional.empty();
    }

    protected abstract SshIdentityStrategy getIdentityStrategy();

    /**
     * E.g. "root@host:22". The "user@" part is dropped without a fixed username, and a missing
     * host address shows as "?".
     */
    public String toSummary() {
        return getUser().getFixedUsername()
                        .map(s -> s + "@")
                        .orElse("")
                + (getHostAddress() != null ? DataStoreFormatter.formatHostName(getHostAddress().get(), Integer.MAX_VALUE) : "?")
                + ":" + getPort();
    }

    protected String getEffectiveHostName() {
        // With a gateway tunnel session, SSH connects to the local forwarded end instead of the
        // remote host.
        if (usesGatewayTunnelSession()) {
            return "localhost";
        }

        return getHostAddress().get();
    }

    protected int getEffectivePort() {
        if (usesGatewayTunnelSession()) {
            return getLocalGatewayTunnelPort();
        }

        return getPort();
    }

    protected abstract boolean hasTunnels();

    protected SshConfig getAdditionalOptions() {
        return null;
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlFunction() {

            private SshBaseStore<?> sshStore = SshBaseStore.this;

            @Override
            public ShellControl control() {
                sshStore.startGatewayTunnelIfNeeded();
                // The sftp executable is used only when the dialect prefers SFTP and interaction
                // with the system is allowed. Otherwise ssh is used.
                var preferSftp = sshStore.getState().getShellDialect() instanceof SftpPreferredDialect;
                var displaySftp = preferSftp && !sshStore.dontInteractWithSystem();
                var config = sshStore.buildShellControlConfig(displaySftp ? "sftp" : "ssh");
                var control = SshProcessControl.create(
                        ProcessControlProvider.get().createLocalProcessControl(true), config);
                return control;
            }
        };
    }

    @Override
    public FileSystem createFileSystem() {
        // SFTP is used when preferred by the dialect, when no interaction is allowed or when a TTY is present
        var preferSftp = getState().getShellDialect() instanceof SftpPreferredDialect;
        var tty = (dontInteractWithSystem()
                || (getState().getTtyState() != null && getState().getTtyState() != ShellTtyState.NONE));
        var set = tty || preferSftp;
        if (set) {
            return createSftpFileSystem();
        }

        // Otherwise the file system runs through the shell from the ShellStore default.
        return ShellStore.super.createFileSystem();
    }

    @Override
    public FileSystem createSftpFileSystem() {
        // The gateway tunnel must be up before the sftp process connects, since the config may
        // point it at the local forwarded port.
        startGatewayTunnelIfNeeded();
        var config = buildShellControlConfig("sftp");
        var pc = ProcessControlProvider.get()
                .createLocalProcessControl(true);
        var control = SshProcessControl.create(pc, config);
        return new SftpFileSystem(control);
    }
}
