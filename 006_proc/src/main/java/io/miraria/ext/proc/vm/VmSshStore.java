/*
 * Models a virtual machine reached over SSH, whose address comes from a state object or a user-set
 * custom IP, and builds guest shells and port-forward tunnels to it. Each connection starts from
 * createBaseSshConfig, which holds the shared credentials, X11, extra options and
 * localhost-forward flag. Each path then copies that config with toBuilder and adds its own
 * user@host and port. Connections go either straight to the effective IP or, when a gateway tunnel
 * through the hypervisor host is in use, to localhost on that tunnel's local port.
 */
package io.miraria.ext.proc.vm;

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
import io.miraria.ext.proc.SshCapableStore;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.ssh.SshProcessControl;
import io.miraria.ext.proc.ssh.SshReachability;
import io.miraria.ext.proc.ssh.SshShellControlConfig;
import io.miraria.ext.proc.tunnel.PortForwardModel;
import io.miraria.ext.proc.tunnel.ShellTunnelSession;
import io.miraria.ext.proc.tunnel.TunnelModel;
import io.miraria.ext.proc.tunnel.TunnelStore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * T is the VM state type; its getIp and getShellDialect feed the effective address and the desktop
 * dialect. Lombok generates the getters, a copyable builder, equals/hashCode and toString over the
 * fields.
 */
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public abstract class VmSshStore<T extends VmState>
        implements NetworkTunnelStore,
                SelfReferentialStore,
                UserScopeStore,
                DesktopBaseStore,
                SshCapableStore,
                TunnelStore,
                StateBackedStore<T> {

    /**
     * Overrides the state IP in getEffectiveIp only when non-null and its use() returns true.
     */
    protected final CustomIpValue customIp;

    /**
     * Null means the default SSH port 22 wherever the port is read.
     */
    protected final Integer port;
    protected final IdentityValue identity;
    /**
     * Boxed, so null is possible; every reader treats null as false.
     */
    protected final Boolean forwardX11;

    /**
     * Parsed by SshConfig.parse both in checkComplete and every time a connection config is built.
     */
    protected final String additionalOptions;

    /**
     * Null counts as false; true makes shouldTunnelToGatewayHost return false.
     */
    protected final Boolean dontUseGateway;

    @Override
    public boolean supportsDesktopAccess() {
        // The explicit null check avoids an unboxing NullPointerException.
        return forwardX11 != null
                ? forwardX11
                : false;
    }

    public void runDesktopApplication(String applicationId, DesktopApplicationStore desktopApp) {
        // Ensures a session exists so getSession() has a shell control to run the application's
        // full command.
        startSessionIfNeeded();
        getSession().getShellControl().executeSimpleCommand(desktopApp.getFullCommand());
    }

    public ShellDialect getUsedDesktopDialect() {
        // Falls back to bash when the state has no recorded dialect.
        return getState().getShellDialect() != null ? getState().getShellDialect() : ShellDialects.BASH;
    }

    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    public ShellTunnelSession createTunnelSession(TunnelModel tunnel) {
        // Host and port are chosen inside the lambda, so gateway tunnel state is read when the
        // lambda runs, not when the session object is created.
        return ShellTunnelSession.create(
                tunnel,
                () -> {
                    // Connect through the local gateway tunnel if one is active, otherwise directly to the VM
                    startGatewayTunnelIfNeeded();
                    var sessionIp = isGatewayTunnelSessionActive() ? "localhost" : getEffectiveIp();
                    // With an active gateway tunnel whose local port is 40022, the target is
                    // localhost:40022; otherwise it is the effective IP with the store port, or 22
                    // when port is null.
                    var sessionPort = isGatewayTunnelSessionActive() ? getLocalGatewayTunnelPort() : getPort() != null ? getPort() : 22;
                    var config = createBaseSshConfig().toBuilder()
                            .baseCommand((shell, format) -> CommandBuilder.of()
                                    .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@"
                                            + sessionIp)
                                    .add("-p", "" + sessionPort))
                            .tunnelArguments(tunnel.toTunnelArguments())
                            .build();

                    // Both success branches build the same local SSH process; the check only adds
                    // a failure when a required gateway host cannot tunnel.
                    if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost()) {
                        if (canTunnelToGatewayHost()) {
                            return SshProcessControl.create(
                                    ProcessControlProvider.get().createLocalProcessControl(true), config);
                        } else {
                            throw new UnsupportedOperationException("Intermediate system " + getGateway().get().getName() + " does not support tunneling");
                        }
                    } else {
                        return SshProcessControl.create(
                                ProcessControlProvider.get().createLocalProcessControl(true), config);
                    }
                });
    }

    public DataStoreEntryRef<?> getNetworkParent() {
        // Null when no hypervisor host is set.
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public String getTunnelHostName() {
        var effectiveIp = getEffectiveIp();
        // Substitutes a placeholder so the tunnel host name is never null.
        return effectiveIp != null ? effectiveIp : "unknown";
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remoteTargetPort, String remoteHost) {
        // Wraps the three values in a PortForwardModel and reuses the model-based overload above.
        return createTunnelSession(PortForwardModel.builder()
                .originPort(localPort).remotePort(remoteTargetPort).remoteAddress(remoteHost).build());
    }

    public String getEffectiveIp() {
        // The state IP may itself be null, which callers such as getTunnelHostName must handle.
        return getCustomIp() != null && getCustomIp().use() ? getCustomIp().getIp() : getState().getIp();
    }

    @Override
    public void checkComplete() {
        // The host is checked for presence and ShellStore type before its own checkComplete is
        // called; identity parts are checked after.
        Validators.nonNull(getHypervisorHost());
        Validators.isType(getHypervisorHost(), ShellStore.class);
        getHypervisorHost().getStore().checkComplete();
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        // Check that the additional ssh options parse correctly
        SshConfig.parse(additionalOptions);
    }

    /**
     * Opens an SSH shell to the guest by one of two paths, chosen by usesGatewayTunnelSession.
     */
    @Override
    public ShellControl createGuestShell() {
        // If we don't need tunneling, we can just create a session directly
        var base = createBaseSshConfig();
        if (!usesGatewayTunnelSession()) {
            // Captured in a local so the command lambda uses the address resolved here.
            var newIp = getEffectiveIp();
            var config = base.toBuilder()
                    .baseCommand((shell, format) -> CommandBuilder.of()
                            .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@"
                                    + newIp)
                            .add("-p", "" + (getPort() != null ? getPort() : 22)))
                    .build();
            return SshProcessControl.create(ProcessControlProvider.get().createLocalProcessControl(true), config);
        }

        // Connect through the local tunnel to the hypervisor gateway host
        startGatewayTunnelIfNeeded();
        // The reachability probe runs in the hypervisor host's own shell. A failure there becomes
        // an expected error with guidance instead of a later opaque SSH failure through the
        // tunnel.
        var shellControl = getHypervisorHost().getStore().getOrStartSession();
        var sshPort = getPort() != null ? getPort() : 22;
        var reachable = SshReachability.isReachable(shellControl, getEffectiveIp(), sshPort);
        if (!reachable) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    """
                    Unable to connect to tunneled VM interface at %s on hypervisor gateway host %s, port %s.

                    Is the VM running correctly, is the VM IP reachable from the hypervisor host, are you using a firewall setup that blocks tunnel connections, do you have separated VM networks, or have another network customization set up? You can try to set a custom IP/hostname for this VM or attempt to adjust your firewall setup."""
                            .formatted(getEffectiveIp(), getGateway().get().getName(), sshPort)));
        }

        // Read after startGatewayTunnelIfNeeded so the tunnel's local port is known.
        var tunnelPort = getLocalGatewayTunnelPort();
        var config = base.toBuilder()
                .baseCommand((shell, format) -> CommandBuilder.of()
                        .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@"
                                + "localhost")
                        .add("-p", "" + tunnelPort))
                .build();
        return SshProcessControl.create(ProcessControlProvider.get().createLocalProcessControl(true), config);
    }

    /**
     * Shared settings for every connection path. The localhost host-key check is off, and
     * isForwardedToLocalhost tells SshShellControlConfig whether the gateway tunnel is used. The
     * secret id is passed as a supplier that reads the self entry's UUID.
     */
    private SshShellControlConfig createBaseSshConfig() {
        return SshShellControlConfig.builder()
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
    public DataStoreEntryRef<ShellStore> getGateway() {
        // The hypervisor host doubles as the gateway for tunnels.
        return getHypervisorHost();
    }

    @Override
    public String getGatewayTunnelTargetIp() {
        return getEffectiveIp();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        // Same default rule as elsewhere: null port gives 22.
        return port != null ? getPort() : 22;
    }

    @Override
    public boolean shouldTunnelToGatewayHost() {
        // && binds tighter than ||, so the null check guards the unboxing of dontUseGateway;
        // either the developer preference or the per-store flag disables the gateway.
        if (AppPrefs.get().developerDisableSshTunnelGateways().getValue() || dontUseGateway != null && dontUseGateway) {
            return false;
        }

        return true;
    }
}
