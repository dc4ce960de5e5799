/*
 * Connects to a virtual machine guest over SSH and SFTP, either directly at its IP or through a
 * port forwarded from the hypervisor host. The guest IP is the custom IP when that is enabled, and
 * otherwise comes from the VM state, which a shell on the hypervisor host refreshes. Guest shells,
 * SFTP file systems and tunnel sessions all start from createBaseSshConfig and then add a base
 * command with the target port and user@host. When a gateway tunnel session is in use, that target
 * is localhost and the local gateway tunnel port. Guest shell creation checks and caches
 * reachability, and can switch the stored entry to a direct connection when only the local machine
 * reaches the guest.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.cred.NoIdentityStrategy;
import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ProcStore;
import io.miraria.ext.proc.network.NetworkReachability;
import io.miraria.ext.proc.ssh.SshCommand;
import io.miraria.ext.proc.ssh.SshFileSystem;
import io.miraria.ext.proc.ssh.SshOptions;
import io.miraria.ext.proc.ssh.SshShell;
import io.miraria.ext.proc.tunnel.GatewayTunnelStore;
import io.miraria.ext.proc.tunnel.TunnelConfig;
import io.miraria.ext.proc.tunnel.TunnelRequest;
import io.miraria.ext.proc.tunnel.TunnelSession;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Configuration is held in final fields, and toBuilder = true lets copies be built from an
 * existing store. Subclasses must implement withUseGatewayOption, which createGuestShell uses to
 * replace the stored entry.
 */
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public abstract class VmSshStore<T extends VmState> implements NetworkTunnelStore, SelfReferentialStore, UserScopeStore, DesktopBaseStore, ProcStore, GatewayTunnelStore, VmStore, HostTunnelStore<T> {

    // No need to set username here as this will be set in the actual identity field of this store
    protected final CustomIp customIp;
    /**
     * A null port means the SSH default 22 everywhere it is read, including reachability probes,
     * base commands and the gateway tunnel target.
     */
    protected final Integer port;
    /**
     * checkComplete rejects a null identity, and every base command calls getIdentity().unwrap()
     * to get the username, so connections require it to be set.
     */
    protected final IdentityValue identity;
    /**
     * Null is treated as false, both for desktop access and in the SSH config.
     */
    protected final Boolean forwardX11;
    /**
     * Parsed by SshOptions.parse each time a config is built; checkComplete rejects text that
     * yields more than one host entry.
     */
    protected final String additionalOptions;
    /**
     * Null or false allows tunneling through the hypervisor gateway; true makes
     * shouldTunnelToGatewayHost return false.
     */
    protected final Boolean dontUseGateway;

    @Override
    public boolean requiresTunnel() {
        return true;
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // The identity contributes its own dependencies only when it is set; otherwise null is
        // passed for that part.
        return DataStoreDependencies.of(getHypervisorHost(), identity != null ? identity.getDependencies() : null);
    }

    /**
     * Opens a shell on the hypervisor host session only long enough to update the guest state, and
     * closes it before the checks. The state must be updated first, because both checks read it.
     */
    public void refreshHostAddressOrThrow() {
        try (var control = prepareHostShell(getHypervisorHost().getStore().getOrStartSession()).onStartupFail(onFail()).start()) {
            updateGuestState(control);
        }
        // Boolean.TRUE.equals treats a null running flag the same as false, so an unknown state
        // also throws.
        if (!Boolean.TRUE.equals(getState().getRunning())) {
            throw ErrorEventFactory.expected(new IllegalStateException("Target system " + getSelfEntry().getName() + " is not running"));
        }

        if (getEffectiveIp() == null) {
            throw ErrorEventFactory.expected(new IllegalStateException("Unable to determine IP address for system " + getSelfEntry().getName()));
        }
    }

    @Override
    public boolean isLocallyTunnelable() {
        // An incomplete store is never reported as locally tunnelable, so the inherited check is
        // reached only when the host and identity have been validated.
        if (!isComplete()) {
            return false;
        }

        return HostTunnelStore.super.isLocallyTunnelable();
    }

    @Override
    public void finalizeStore() {
        // The finally block runs ProcStore finalization even when HostTunnelStore finalization
        // throws.
        try {
            HostTunnelStore.super.finalizeStore();
        } finally {
            ProcStore.super.finalizeStore();
        }
    }

    @Override
    public String getSftpUser() {
        // Only a fixed username is returned; an identity without one, or no identity at all, gives
        // null.
        return identity != null ? identity.unwrap().getUsername().getFixedUsername().orElse(null) : null;
    }

    @Override
    public String getSftpHostAddress() {
        // Empty when no effective IP is known (see getHostAddress).
        return getHostAddress().get();
    }

    @Override
    public int getSftpPort() {
        return getPort() != null ? getPort() : 22;
    }

    public boolean supportsSsh() {
        return true;
    }

    @Override
    public boolean supportsSftp() {
        return supportsSsh();
    }

    @Override
    public boolean canTunnelToGatewayHost() {
        // A subclass that returns false from supportsSsh also turns off gateway tunneling,
        // whatever the inherited check would say.
        if (!supportsSsh()) {
            return false;
        }

        return ProcStore.super.canTunnelToGatewayHost();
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
        if (forwardX11 != null) {
            return forwardX11;
        } else {
            return false;
        }
    }

    @Override
    public void runDesktopApplication(String command, DesktopApplicationStore s) {
        // The session is started first so that getSession() has a shell control, and the
        // application's full command then runs in that shell.
        startSessionIfNeeded();
        var c = getSession().getShellControl();
        c.executeSimpleCommand(s.getFullCommand());
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Bash is the fallback when the guest state does not record a dialect.
        if (getState().getShellDialect() != null) {
            return getState().getShellDialect();
        } else {
            return ShellDialects.BASH;
        }
    }

    @Override
    public boolean isPerUser() {
        return identity != null && identity.isPerUser();
    }

    @Override
    public void startGatewayTunnelIfNeeded() {
        // Refreshing before the inherited start makes the tunnel forward to the current guest IP,
        // because getGatewayTunnelTargetIp reads getEffectiveIp.
        if (usesGatewayTunnelSession()) {
            // Make sure that the host IP address is up-to-date to avoid errors later
            refreshHostAddressOrThrow();
        }

        ProcStore.super.startGatewayTunnelIfNeeded();
    }

    @Override
    public TunnelSession createTunnelSession(TunnelRequest request) {
        // The supplier defers all connection work until the session is started. With an active
        // gateway tunnel on local port 40022 the target is localhost:40022; without one it is the
        // effective IP and the configured port, or 22 when the port is null.
        return TunnelSession.of(request, () -> {
            startGatewayTunnelIfNeeded();
            String sshTargetHost = isGatewayTunnelSessionActive() ? "localhost" : getEffectiveIp();
            int sshTargetPort = isGatewayTunnelSessionActive() ? getLocalGatewayTunnelPort() : getPort() != null ? getPort() : 22;
            var config = createBaseSshConfig("ssh").toBuilder()
                    .baseCommand((shellControl, cmd) -> {
                        CommandBuilder builder = CommandBuilder.of()
                                .add("-p", "" + sshTargetPort)
                                .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + sshTargetHost);
                        return builder;
                    })
                    .tunnelArguments(request.toTunnelArguments())
                    .build();

            // Throws only when a local gateway tunnel is required and wanted but the gateway
            // cannot tunnel; in every other case the SSH shell runs on a local process control.
            if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost()) {
                if (!canTunnelToGatewayHost()) {
                    throw new UnsupportedOperationException("Intermediate system " + getTunnelGateway().get().getName() + " does not support tunneling");
                }

                return SshShell.create(
                        ProcessControlProvider.get().createLocalProcessControl(true),
                        config);
            }

            return SshShell.create(ProcessControlProvider.get().createLocalProcessControl(true), config);
        });
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // Null when no hypervisor host is set; otherwise the host reference cast with asNeeded.
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public HostAddress getTunnelHostName() {
        var ip = getEffectiveIp();
        if (ip != null) {
            return HostAddress.of(ip);
        } else {
            return HostAddress.empty();
        }
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int originPort, int remotePort, String remoteAddress) {
        // Wraps the three arguments in a TunnelConfig and passes it to createTunnelSession.
        return createTunnelSession(TunnelConfig.builder()
                .originPort(originPort)
                .remotePort(remotePort)
                .remoteAddress(remoteAddress)
                .build());
    }

    public String getEffectiveIp() {
        // The custom IP wins only when it is present and use() returns true. A custom IP with
        // use() false falls back to the state IP, which may be null.
        if (getCustomIp() != null && getCustomIp().use()) {
            return getCustomIp().getIp();
        }

        return getState().getIp();
    }

    @Override
    public void checkComplete() {
        // Checks run from host to identity and stop at the first failure, so a missing hypervisor
        // host is reported before any identity problem.
        Validators.nonNull(getHypervisorHost());
        Validators.isType(getHypervisorHost(), ShellStore.class);
        getHypervisorHost().getStore().checkComplete();
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        // For example, additional options that declare two Host blocks fail validation here, even
        // when everything else is complete.
        var config = SshOptions.parse(additionalOptions);
        if (config.getHosts().size() > 1) {
            throw new ValidationException("Additional option config contains multiple host entries");
        }
    }

    @Override
    @SneakyThrows
    public ShellControl createGuestShell() {
        // The base config is built once and then specialised below by a base command for the
        // direct or the tunneled target.
        var base = createBaseSshConfig("ssh");

        // Handle direct connection
        if (!usesGatewayTunnelSession()) {
            var targetIp = getEffectiveIp();
            // The cached result is stored under "reachableCheck". Once true, later calls skip the
            // probe; a false result is probed again on every call.
            var reachable = getCache("reachableCheck", Boolean.class, false);
            reachable = reachable || NetworkReachability.isReachable(LocalShell.getShell(), getEffectiveIp(), getPort() != null ? getPort() : 22);
            setCache("reachableCheck", reachable);
            if (!reachable) {
                throw ErrorEventFactory.expected(createReachableException());
            }

            // targetIp was captured before the probe, so the command connects to the same address
            // that was checked.
            var sshCommand = base.toBuilder()
                    .baseCommand((shellControl, cmd) -> {
                        CommandBuilder builder = CommandBuilder.of()
                                .add("-p", "" + (getPort() != null ? getPort() : 22))
                                .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + targetIp);
                        return builder;
                    })
                    .build();
            return SshShell.create(ProcessControlProvider.get().createLocalProcessControl(true), sshCommand);
        }

        // Handle localhost tunneling connection to the VM from the host
        startGatewayTunnelIfNeeded();

        // In the tunneled case the probe runs from the hypervisor host session, because that host
        // makes the forwarded connection to the guest.
        var hypervisorHostSession = getHypervisorHost().getStore().getOrStartSession();
        var reachable = getCache("reachableCheck", Boolean.class, false);
        reachable = reachable || NetworkReachability.isReachable(hypervisorHostSession, getEffectiveIp(), getPort() != null ? getPort() : 22);
        setCache("reachableCheck", reachable);
        // Fallback only when the gateway is in use and the hypervisor host cannot reach the guest:
        // if the local machine reaches it directly, the stored entry is switched via
        // withUseGatewayOption(true) and the updated store connects directly.
        if (!reachable && (dontUseGateway == null || !dontUseGateway)) {
            // Maybe the dontUseGateway option needs to be enabled, so try this option
            // It's just here as a fallback
            // This does not work if the remote host is not reachable locally on the host either
            var locallyReachable = NetworkReachability.isReachable(LocalShell.getShell(), getEffectiveIp(), getPort() != null ? getPort() : 22);
            if (locallyReachable) {
                // The switch happens only when DataStorage has an in-progress entry for this
                // store; otherwise execution falls through to the unreachable check below.
                var entry = DataStorage.get().getStoreEntryInProgressIfPresent(this);
                if (entry.isPresent()) {
                    var updatedStore = withUseGatewayOption(true);
                    // The running tunnel must be stopped before the store is replaced, and the
                    // connection is then made by the updated store, so that it matches the updated
                    // gateway setting.
                    stopGatewayTunnelIfNeeded();
                    DataStorage.get().updateEntryStore(entry.get(), updatedStore);
                    setCache("reachableCheck", true);
                    // The rest of the connection is delegated to the updated store, and its result
                    // is returned in place of this store's shell.
                    return updatedStore.createGuestShell();
                }
            }
        }

        // This is reached when the fallback did not apply, for example when dontUseGateway is
        // already true or the local probe failed too.
        if (!reachable) {
            throw ErrorEventFactory.expected(createReachableException());
        }

        // The local tunnel port is read here, so it matches the tunnel that is currently running.
        var tPort = getLocalGatewayTunnelPort();
        var sshCommand = base.toBuilder()
                .baseCommand((shellControl, cmd) -> {
                    CommandBuilder builder = CommandBuilder.of()
                            .add("-p", "" + tPort)
                            .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + "localhost");
                    return builder;
                })
                .build();
        return SshShell.create(ProcessControlProvider.get().createLocalProcessControl(true), sshCommand);
    }

    protected abstract VmSshStore<?> withUseGatewayOption(Boolean b);

    protected Exception createReachableException() {
        var port = getPort() != null ? getPort() : 22;
        var prefix = requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost() ?
                "Unable to connect to tunneled VM interface at " + getEffectiveIp() + ":" + port + " on hypervisor gateway host " + getTunnelGateway().get().getName()
                :
                "Unable to directly connect to VM interface at " + getEffectiveIp() + ":" + port;
        return new IllegalStateException(prefix +
                "\n\nPossible causes:\n" +
                "- Is the VM started up and running correctly?\n" +
                (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost() ? "- Is the VM IP reachable from the hypervisor host?\n" : "") +
                "- Is the SSH server on the VM configured correctly and running?\n" +
                "- Are you using a firewall setup that blocks tunnel connections, do you have separated VM networks, " +
                "or have another network customization set up?\n\n" +
                "You can try to set a custom IP/hostname for this VM or attempt to adjust your networking setup.");
    }

    /**
     * The executable is "ssh" or "sftp". No host or port is set here; every caller adds them
     * through its own base command. Without an identity, the password and SSH identity fall back
     * to none strategies.
     */
    public SshCommand createBaseSshConfig(String executable) {
        var sshConfig = SshCommand.builder()
                .baseExecutable(executable)
                .displayHostName(getEffectiveIp())
                .password(identity != null ? identity.unwrap().getPassword() : new SecretNoneStrategy())
                .identity(identity != null ? identity.unwrap().getSshIdentity() : new NoIdentityStrategy())
                .checkLocalhostKey(false)
                .forwardX11(forwardX11 != null ? forwardX11 : false)
                .additionalOptions(SshOptions.parse(additionalOptions))
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this).build();
        return sshConfig;
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        // Returns the same hypervisor reference as getNetworkParent, typed as a tunnel store.
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public String getGatewayTunnelTargetIp() {
        return getEffectiveIp();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        // The tunnel forwards to the guest SSH port, which is 22 when no port is configured.
        return port != null ? getPort() : 22;
    }

    @Override
    public boolean shouldTunnelToGatewayHost() {
        // Both conditions are required: the developer preference must not disable SSH tunnel
        // gateways, and dontUseGateway must not be true.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue()
                && (dontUseGateway == null || !dontUseGateway);
    }

    @Override
    public FileSystem createSftpFileSystem() {
        // The tunnel is started before the command is built, so the localhost port used in the
        // gateway case is already open.
        startGatewayTunnelIfNeeded();

        var sshConfig = createBaseSshConfig("sftp");
        var sshCommand = sshConfig.toBuilder()
                .baseCommand((shellControl, cmd) -> {
                    // Host and port are chosen when the command is built, not when the file system
                    // is created. They follow the same rule as the tunnel session: localhost and
                    // the local tunnel port when the gateway is in use.
                    String sshTargetHost = !usesGatewayTunnelSession() ? getEffectiveIp() : "localhost";
                    int sshTargetPort = !usesGatewayTunnelSession() ? (getPort() != null ? getPort() : 22) : getLocalGatewayTunnelPort();
                    CommandBuilder builder = CommandBuilder.of()
                            .add("-p", "" + sshTargetPort)
                            .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + sshTargetHost);
                    return builder;
                })
                .build();
        var sc = SshShell.create(
                ProcessControlProvider.get().createLocalProcessControl(true),
                sshCommand);
        var fs = new SshFileSystem(sc);
        return fs;
    }

    /**
     * Declared so that Lombok's SuperBuilder can fill in this builder with the store's generic
     * parameters, which subclasses' builders extend.
     */
    public abstract static class VmSshStoreBuilder<T extends VmState, C extends VmSshStore<T>, B extends VmSshStore.VmSshStoreBuilder<T, C, B>> {
    }
}
