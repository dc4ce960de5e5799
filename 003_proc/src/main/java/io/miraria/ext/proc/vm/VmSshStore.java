/*
 * Base for VM stores that are reached over SSH. The guest shell, the tunnel sessions and the SFTP
 * file system all start a local ssh or sftp process from one shared base config. That process
 * targets either the VM's effective IP and port directly, or localhost on the local end of a
 * gateway tunnel through the hypervisor host. The effective IP is the custom IP when one is set
 * and enabled, and otherwise the IP in the VM state. An unset port means 22, and an unset X11 flag
 * means off.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.GatewayTunnelStore;
import io.miraria.ext.proc.ssh.SftpFileSystem;
import io.miraria.ext.proc.ssh.SshShellControlConfig;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.ssh.SshHostChecks;
import io.miraria.ext.proc.ssh.SshProcessControl;
import io.miraria.ext.proc.tunnel.GatewayTunnelSession;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelStore;
import io.miraria.ext.proc.tunnel.TunnelHostStore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public abstract class VmSshStore<T extends VmStoreState>
        implements NetworkTunnelStore, SelfReferentialStore, UserScopeStore, DesktopBaseStore, GatewayTunnelStore, TunnelHostStore, VmSftpStore, VmStore<T> {

    /**
     * When present and enabled, this overrides the IP reported in the VM state; see
     * getEffectiveIp.
     */
    protected final VmCustomIp customIp;

    /**
     * SSH port on the VM; wherever it is read, null means 22.
     */
    protected final Integer port;

    protected final IdentityValue identity;

    /**
     * Null is read as false, both for desktop access and for the ssh config.
     */
    protected final Boolean forwardX11;

    /**
     * Parsed by SshConfig.parse both in checkComplete and when the base ssh config is built.
     */
    protected final String additionalOptions;

    /**
     * Null counts as false; only an explicit true stops tunneling through the gateway host.
     */
    protected final Boolean dontUseGateway;

    @Override
    public String getSftpUser() {
        // Null when the identity has no fixed username.
        return identity.unwrap().getUsername().getFixedUsername().orElse(null);
    }

    @Override
    public String getSftpHostAddress() {
        // The address is built from the effective IP, so it follows an enabled custom IP.
        return getHostAddress().get();
    }

    @Override
    public int getSftpPort() {
        return getPort() != null ? getPort() : 22;
    }

    @Override
    public HostAddress getHostAddress() {
        var ip = getEffectiveIp();
        if (ip != null) {
            return HostAddress.of(ip);
        } else {
            return HostAddress.empty();
        }
    }

    @Override
    public boolean supportsDesktopAccess() {
        return forwardX11 != null ? forwardX11 : false;
    }

    @Override
    public void runDesktopApplication(String applicationName, DesktopApplicationStore application) {
        // A session is started first, so the application's full command runs in the VM's own
        // shell.
        startSessionIfNeeded();
        var sc = getSession().getShellControl();
        sc.executeSimpleCommand(application.getFullCommand());
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Falls back to bash when the VM state has recorded no shell dialect.
        return getState().getShellDialect() != null ? getState().getShellDialect() : ShellDialects.BASH;
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    public GatewayTunnelSession createTunnelSession(SshTunnelStore arguments) {
        // The connection setup is handed to GatewayTunnelSession.create as a supplier, so the
        // tunnel start and port lookup happen when that supplier is invoked.
        return GatewayTunnelSession.create(arguments, () -> {
            startGatewayTunnelIfNeeded();
            // With an active gateway tunnel, ssh connects to localhost on the tunnel's local port;
            // otherwise it connects to the VM IP on its own port. For example, a null port gives
            // VM-IP:22.
            var host = isGatewayTunnelSessionActive() ? "localhost" : getEffectiveIp();
            var port = isGatewayTunnelSessionActive()
                    ? getLocalGatewayTunnelPort()
                    : (getPort() != null ? getPort() : 22);
            // Starts from the shared ssh config, then adds the port and user@host command and the
            // forwarding arguments of the tunnel store.
            var config = createBaseSshConfig("ssh").toBuilder().baseCommand((s, dialect) -> {
                var cmd = CommandBuilder.of()
                        .add("-p")
                        .add("" + port)
                        .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + host);
                return cmd;
            }).tunnelArguments(arguments.toTunnelArguments()).build();
            if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost()) {
                // A gateway that cannot tunnel fails with an UnsupportedOperationException that
                // names the intermediate system.
                if (!canTunnelToGatewayHost()) {
                    throw new UnsupportedOperationException("Intermediate system " + getGateway().get().getName() + " does not support tunneling");
                }
                return SshProcessControl.create(
                        ProcessControlProvider.get().createLocalProcessControl(true),
                        config
                );
            } else {
                return SshProcessControl.create(
                        ProcessControlProvider.get().createLocalProcessControl(true),
                        config
                );
            }
        });
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // The hypervisor host serves as the network parent; the result is null when no hypervisor
        // host is set.
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public String getTunnelHostName() {
        var inst = getEffectiveIp();
        // Falls back to the literal "unknown" when no IP is known.
        return inst != null ? inst : "unknown";
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localProtocolPort, int remoteProtocolPort, String connectionHost) {
        // Describes a local forward from the local port to the remote address and port, then
        // reuses the SshTunnelStore overload.
        var built = SshLocalTunnelStore.builder()
                .originPort(localProtocolPort)
                .remotePort(remoteProtocolPort)
                .remoteAddress(connectionHost)
                .build();
        return createTunnelSession(built);
    }

    public String getEffectiveIp() {
        // A custom IP wins only when it is present and marked for use; otherwise the state's IP is
        // returned, and that may be null.
        if (getCustomIp() != null && getCustomIp().use()) {
            return getCustomIp().getIp();
        }

        return getState().getIp();
    }

    @Override
    public void checkComplete() {
        // The hypervisor host must exist and be a shell store before its own completeness is
        // checked. The identity must then be complete in user, password and SSH key.
        Validators.nonNull(getHypervisorHost());
        Validators.isType(getHypervisorHost(), ShellStore.class);
        getHypervisorHost().checkComplete();

        Validators.nonNull(identity);

        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        // Parsing here runs the additional options through the same parser the ssh config uses,
        // before any connection needs them.
        SshConfig.parse(additionalOptions);
    }

    @Override
    public ShellControl createGuestShell() {
        var baseConfig = createBaseSshConfig("ssh");
        // Without a gateway tunnel session, a local ssh process connects to the VM IP directly.
        if (!usesGatewayTunnelSession()) {
            var ip = getEffectiveIp();
            // The IP is captured before the command lambda is built, so the command uses the IP
            // known when the shell is created.
            var config = baseConfig.toBuilder().baseCommand((s, dialect) -> {
                var cmd = CommandBuilder.of()
                        .add("-p")
                        .add("" + (getPort() != null ? getPort() : 22))
                        .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + ip);
                return cmd;
            }).build();
            var proc =
                    ProcessControlProvider.get().createLocalProcessControl(true);
            return SshProcessControl.create(
                    proc,
                    config
            );
        }

        // Tunneled path. The tunnel is started, and the hypervisor host's session is then used to
        // check that the VM IP and port are reachable from that host before any ssh process is
        // created.
        startGatewayTunnelIfNeeded();
        var gatewayShellControl = getHypervisorHost().getStore().getOrStartSession();
        var targetPort = getPort() != null ? getPort() : 22;

        if (!SshHostChecks.canScanHost(
                gatewayShellControl,
                getEffectiveIp(),
                targetPort
        )) {
            // This is raised as an expected error carrying troubleshooting hints, because an
            // unreachable VM behind the gateway is treated as a setup problem.
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "Unable to connect to tunneled VM interface at " + getEffectiveIp() + " on hypervisor gateway host " + getGateway().get().getName() + ", port "
                            + targetPort + ".\n\n" + "Is the VM started up and running correctly, is the VM IP reachable from the hypervisor host, are" +
                            " you using a firewall setup that blocks tunnel connections, do you have separated VM networks, or " +
                            "have another network customization set up? You can try to" +
                            " set a custom IP/hostname for this VM or attempt to adjust your firewall setup."
            ));
        }

        // The local tunnel port is read once, after the tunnel was started, and the command lambda
        // captures it to connect to localhost.
        var localTunnelPort = getLocalGatewayTunnelPort();
        var config = baseConfig.toBuilder().baseCommand((s, dialect) -> {
            var cmd = CommandBuilder.of()
                    .add("-p")
                    .add("" + localTunnelPort)
                    .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + "localhost");
            return cmd;
        }).build();
        var proc =
                ProcessControlProvider.get().createLocalProcessControl(true);
        return SshProcessControl.create(
                proc,
                config
        );
    }

    /**
     * Shared by every connection path. Password and SSH key come from the identity, and the
     * localhost host key check is off. isForwardedToLocalhost follows whether the gateway tunnel
     * session is used. Callers add the base command themselves, via toBuilder.
     */
    private SshShellControlConfig createBaseSshConfig(String baseExecutable) {
        return SshShellControlConfig.builder()
                .baseExecutable(baseExecutable)
                .displayHostName(getEffectiveIp())
                .password(identity.unwrap().getPassword())
                .identity(identity.unwrap().getSshIdentity())
                .checkLocalhostKey(false)
                .forwardX11(forwardX11 != null ? forwardX11 : false)
                .additionalOptions(SshConfig.parse(additionalOptions))
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .build();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        // The hypervisor host acts as the gateway; the result is null when none is set.
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public String getGatewayTunnelTargetIp() {
        return getEffectiveIp();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        return port != null ? getPort() : 22;
    }

    @Override
    public boolean shouldTunnelToGatewayHost() {
        // Tunneling is off when the developer preference disables SSH tunnel gateways or
        // dontUseGateway is true. For example, with the preference off and dontUseGateway null,
        // this returns true.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue() && (dontUseGateway == null || !dontUseGateway);
    }

    @Override
    public FileSystem createSftpFileSystem() {
        // The tunnel is started before the command is built. The lambda then picks the direct IP
        // and port, or localhost and the tunnel port, just as the other paths do.
        startGatewayTunnelIfNeeded();
        var config = createBaseSshConfig("sftp").toBuilder().baseCommand((s, dialect) -> {
            var targetManagementCommandHost = !usesGatewayTunnelSession() ? getEffectiveIp() : "localhost";
            var port = !usesGatewayTunnelSession()
                    ? (getPort() != null ? getPort() : 22)
                    : getLocalGatewayTunnelPort();
            var cmd = CommandBuilder.of()
                    .add("-p")
                    .add("" + port)
                    .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + targetManagementCommandHost);
            return cmd;
        }).build();
        var proc =
                ProcessControlProvider.get().createLocalProcessControl(true);
        var sc = SshProcessControl.create(proc, config);
        return new SftpFileSystem(sc);
    }
}
