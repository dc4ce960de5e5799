/*
 * Abstract VM store that reaches the guest over SSH, either straight at the guest address or
 * through a local gateway tunnel that runs via the hypervisor host. The guest address is the
 * custom IP when that is enabled, otherwise the IP held in state. createBaseSshConfig collects the
 * settings every connection shares: password, SSH identity, X11 forwarding, extra options and
 * secret id. createGuestShell and createTunnelSession each add their own user@host target and "-p"
 * port on top of that. A null port means 22 everywhere, and the hypervisor host also serves as the
 * gateway.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellSession;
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
import io.miraria.ext.proc.ssh.p;
import io.miraria.ext.proc.ssh.s;
import io.miraria.ext.proc.ssh.t;
import io.miraria.ext.proc.tunnel.j;
import io.miraria.ext.proc.tunnel.k;
import io.miraria.ext.proc.tunnel.m;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import java.util.Optional;

@Getter
@SuperBuilder(toBuilder = true)
@ToString
@EqualsAndHashCode
public abstract class VmSshStore<T extends g>
        implements NetworkTunnelStore,
                SelfReferentialStore,
                UserScopeStore,
                DesktopBaseStore,
                io.miraria.ext.proc.d,
                j,
                VmStore<T> {

    /**
     * Optional guest address override. It applies only when its use() flag returns true; otherwise
     * getEffectiveIp falls back to the IP held in state.
     */
    protected final b customIp;

    protected final Integer port;

    protected final IdentityValue identity;

    /**
     * Null counts as false both for desktop access and in the SSH config.
     */
    protected final Boolean forwardX11;

    protected final String additionalOptions;

    /**
     * Null or false both allow the gateway; only an explicit true turns gateway tunneling off.
     */
    protected final Boolean dontUseGateway;

    @Override
    public boolean supportsDesktopAccess() {
        return forwardX11 != null ? forwardX11 : false;
    }

    public void runDesktopApplication(String name, DesktopApplicationStore store) {
        startSessionIfNeeded();
        var sc = ((ShellSession) getSession()).getShellControl();
        sc.executeSimpleCommand(store.getFullCommand());
    }

    public ShellDialect getUsedDesktopDialect() {
        // Falls back to BASH while state has no dialect yet. The dialect is only recorded by the
        // guest shell's init hook in VmStore.
        return getState().getShellDialect() != null ? getState().getShellDialect() : ShellDialects.BASH;
    }

    public boolean isPerUser() {
        return getIdentity().isPerUser();
    }

    @Override
    public m createTunnelSession(k request) {
        // The SSH command is built inside the supplier given to m.a. The gateway tunnel is started
        // first, so the active-tunnel checks below see its current state.
        return m.a(request, () -> {
            startGatewayTunnelIfNeeded();

            var host = isGatewayTunnelSessionActive() ? "localhost" : getEffectiveIp();
            var port = isGatewayTunnelSessionActive() ? getLocalGatewayTunnelPort() : getPort() != null ? getPort() : 22;
            var base = createBaseSshConfig().ct().baseCommand((t, x) -> CommandBuilder.of()
                    .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + host)
                    .add("-p", "" + port)).tunnelArguments(request.toTunnelArguments()).build();

            // A gateway that is both required and allowed (see shouldTunnelToGatewayHost) must
            // support tunneling; if it doesn't, the error names it.
            if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost()) {
                if (!canTunnelToGatewayHost()) {
                    throw new UnsupportedOperationException(
                            "Intermediate system " + getGateway().get().getName() + " does not support tunneling");
                }
                return s.a(
                        ProcessControlProvider.get().createLocalProcessControl(true), base);
            } else {
                return s.a(
                        ProcessControlProvider.get().createLocalProcessControl(true), base);
            }
        });
    }

    public DataStore getNetworkParent() {
        // Null when no hypervisor host reference is set.
        return getHypervisorHost() != null ? getHypervisorHost().getStore() : null;
    }

    @Override
    public String getTunnelHostName() {
        // Yields "unknown" when neither a usable custom IP nor a state IP exists.
        return Optional.ofNullable(getEffectiveIp()).orElse("unknown");
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String remoteString) {
        // Packs the three values into a request and hands it to the request-based overload.
        return createTunnelSession(io.miraria.ext.proc.tunnel.c.builder()
                .originPort(localPort)
                .remotePort(remotePort)
                .remoteAddress(remoteString)
                .build());
    }

    public String getEffectiveIp() {
        if (getCustomIp() != null && getCustomIp().use()) {
            return getCustomIp().getIp();
        }

        return getState().getIp();
    }

    @Override
    public void checkComplete() {
        // Order matters: the host reference must be non-null and a ShellStore before its store is
        // checked, and identity must be non-null before its parts are checked. The options go
        // through the same d.aC call used in createBaseSshConfig, so any exception it throws
        // surfaces here rather than at connect time.
        Validators.nonNull(getHypervisorHost());
        Validators.isType(getHypervisorHost(), ShellStore.class);
        getHypervisorHost().getStore().checkComplete();
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        io.miraria.ext.proc.ssh.d.aC(additionalOptions);
    }

    @Override
    public ShellControl createGuestShell() {
        var config = createBaseSshConfig();
        // Without a gateway tunnel session, SSH goes straight to the effective IP and the
        // configured port, or 22.
        if (!usesGatewayTunnelSession()) {
            var effectiveIp = getEffectiveIp();
            var sshConfig = config.ct().baseCommand((t, x) -> CommandBuilder.of()
                    .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + effectiveIp)
                    .add("-p", "" + (getPort() != null ? getPort() : 22))).build();
            return s.a(ProcessControlProvider.get().createLocalProcessControl(true), sshConfig);
        }

        // Tunneled path: the tunnel is started and the host session opened first. p.a is then
        // given that session, the guest IP and the port. If it returns false, an expected error
        // lists likely network causes.
        startGatewayTunnelIfNeeded();
        var hostMachine = getHypervisorHost().getStore().getOrStartSession();
        var hostGuestPort = getPort() != null ? getPort() : 22;
        if (!p.a(hostMachine, getEffectiveIp(), hostGuestPort)) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "Unable to connect to tunneled VM interface at " + getEffectiveIp()
                            + " on hypervisor gateway host " + getGateway().get().getName() + ", port " + hostGuestPort
                            + ".\n\n"
                            + "Is the VM running correctly, is the VM IP reachable from the hypervisor host"
                            + ", are you using a firewall setup that blocks tunnel connections"
                            + ", do you have separated VM networks"
                            + ", or have another network customization set up?"
                            + " You can try to set a custom IP/hostname for this VM or attempt to adjust your firewall setup."));
        }

        // Traffic is forwarded through the gateway, so SSH targets localhost at the local tunnel
        // port instead of the guest IP.
        var port = getLocalGatewayTunnelPort();
        var sshConfig = config.ct().baseCommand((t, x) -> CommandBuilder.of()
                .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@localhost")
                .add("-p", "" + port)).build();

        return s.a(ProcessControlProvider.get().createLocalProcessControl(true), sshConfig);
    }

    private t createBaseSshConfig() {
        // Host key checking for localhost is off, and isForwardedToLocalhost mirrors tunnel use.
        // The secret id is read lazily from this store's own entry UUID.
        return t.cs()
                .displayHostName(getEffectiveIp())
                .password(identity.unwrap().getPassword())
                .identity(identity.unwrap().getSshIdentity())
                .checkLocalhostKey(false)
                .forwardX11(forwardX11 != null ? forwardX11 : false)
                .additionalOptions(io.miraria.ext.proc.ssh.d.aC(additionalOptions))
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .secretId(() -> {
                    return getSelfEntry().getUuid();
                })
                .sourceStore(this)
                .build();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getGateway() {
        // The hypervisor host is the gateway, so tunnels to the guest pass through it.
        return getHypervisorHost();
    }

    @Override
    public String getGatewayTunnelTargetIp() {
        return getEffectiveIp();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        // Null port means 22, matching the connection code above.
        return port != null ? getPort() : 22;
    }

    @Override
    public boolean shouldTunnelToGatewayHost() {
        // Tunneling through the gateway needs both conditions: the developer preference must not
        // disable it, and dontUseGateway must not be true.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue()
                && (dontUseGateway == null || !dontUseGateway);
    }
}
