/*
 * Models a Proxmox LXC container and what can be done with it. Start, stop and suspend each check
 * the install's license, run an elevated pct command on the install host's session and then read
 * the running state again. A guest shell uses SSH only when port, password and SSH identity are
 * all set and the last check found the guest reachable. Otherwise the shell goes through pct exec
 * on the hypervisor host. updateGuestState reads the running state first, then the IP and then
 * reachability. A positive network probe is cached under reachableCheck until the container is
 * found not running.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.ext.proc.ssh.SshOptions;
import io.miraria.ext.proc.network.NetworkReachability;
import io.miraria.ext.proc.util.ExecPredicates;
import io.miraria.ext.proc.vm.GuestReachabilityChecker;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmState;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("proxmoxContainer")
public class ProxmoxContainerStore extends ProxmoxGuestStore<VmState> {

    /**
     * Without a user argument, su -l opens a root login shell in the container. The command runs
     * elevated on the hypervisor host's standalone control.
     */
    public CommandControl createLxcTerminalCommand() {
        var p = CommandBuilder.of().add("pct", "exec", "" + getVmid(), "--", "su", "-l");
        return getHypervisorHost()
                .getStore()
                .standaloneControl()
                .command(p)
                .elevated(ProxmoxCommands.elevationFunction());
    }

    /**
     * Stores the state string in lower case and sets running only on an exact "RUNNING". A null
     * state leaves the string null and running false. When the container is not running, the
     * reachability cache is cleared so the next update probes again.
     */
    private void refreshRunningState(ShellControl sc) {
        var stateToBuild = getState().toBuilder();

        var state = ProxmoxCommands.getContainerState(sc, vmid);
        stateToBuild.stateString(state != null ? state.toLowerCase() : null);
        var isRunning = "RUNNING".equals(state);
        if (!isRunning) {
            setCache("reachableCheck", null);
        }
        stateToBuild.running(isRunning);
        setState(stateToBuild.build());
    }

    /**
     * The license check runs first, so no pct command is sent without it, and the state is then
     * read again on the same session.
     */
    public void start() {
        getInstall().getStore().checkLicenseOrThrow();
        var sc = getInstall().getStore().getHost().getStore().getOrStartSession();
        sc.command(CommandBuilder.of().add("pct", "start", "" + vmid))
                .elevated(ProxmoxCommands.elevationFunction())
                .execute();
        refreshRunningState(sc);
    }

    public void stop() {
        getInstall().getStore().checkLicenseOrThrow();
        stopSessionIfNeeded();
        var sc = getInstall().getStore().getHost().getStore().getOrStartSession();
        sc.command(CommandBuilder.of().add("pct", "stop", "" + vmid))
                .elevated(ProxmoxCommands.elevationFunction())
                .execute();
        refreshRunningState(sc);
    }

    public void pause() {
        getInstall().getStore().checkLicenseOrThrow();
        var sc = getInstall().getStore().getHost().getStore().getOrStartSession();
        sc.command(CommandBuilder.of().add("pct", "suspend", "" + vmid))
                .elevated(ProxmoxCommands.elevationFunction())
                .execute();
        refreshRunningState(sc);
    }

    /**
     * A null identity returns false before unwrap is reached. All four settings must be present,
     * or SSH is not used.
     */
    public boolean isConfiguredForSsh() {
        return port != null
                && identity != null
                && identity.unwrap().getPassword() != null
                && identity.unwrap().getSshIdentity() != null;
    }

    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean useGateway) {
        return toBuilder().dontUseGateway(useGateway).build();
    }

    @Override
    public boolean supportsSsh() {
        var configuredForSsh = isConfiguredForSsh();
        // Uses the reachable flag, not the running flag, and a null reachable counts as false.
        var running = Boolean.TRUE.equals(getState().getReachable());
        if (configuredForSsh && running) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isLocallyTunnelable() {
        // Without SSH settings no tunnel is offered, and with them the parent class decides.
        if (!isConfiguredForSsh()) {
            return false;
        }

        return super.isLocallyTunnelable();
    }

    public ShellControl createLxcShell() {
        // Both open variants build pct exec <vmid> -- su -l and append the identity's username
        // quoted when one is set, so su logs in as that user instead of root. The init variant
        // adds -c and the command as a literal, for example su -l <user> -c <cmd>.
        var opt = new ShellOpenFunction() {
            private final ProxmoxContainerStore container;

            {
                // Keeps the enclosing store, so identity is read each time a shell opens, not when
                // this object is built.
                this.container = ProxmoxContainerStore.this;
            }

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                var b = CommandBuilder.of().add("pct", "exec", "" + getVmid(), "--", "su", "-l");
                if (container.identity != null && container.identity.unwrap().getUsername().hasUser()) {
                    b.addQuoted(container.identity.unwrap().getUsername().retrieveUsername());
                }
                return b;
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String cmd) {
                var b = CommandBuilder.of().add("pct", "exec", "" + getVmid(), "--", "su", "-l");
                if (container.identity != null && container.identity.unwrap().getUsername().hasUser()) {
                    b.addQuoted(container.identity.unwrap().getUsername().retrieveUsername());
                }
                b.add("-c").addLiteral(cmd);
                return b;
            }
        };

        var sub = getHypervisorHost()
                .getStore()
                .standaloneControl()
                .subShell();
        // The same open function serves both dumb and terminal opens.
        sub.setDumbOpen(opt);
        sub.setTerminalOpen(opt);
        sub.elevated(ProxmoxCommands.elevationFunction()).withSourceStore(this);

        // When the identity has a password, elevation inside the container tries that password
        // first and falls back to the handler the sub shell already had.
        if (identity != null && identity.unwrap().getPassword() != null) {
            sub.setElevationHandler(
                    new BaseElevationHandler(this, identity.unwrap().getPassword())
                            .orElse(sub.getElevationHandler()));
        }

        // After the shell starts, the OS type and name are recorded and running is set to true. A
        // marker dialect keeps the dialect stored earlier.
        sub.onInit(shellControl -> {
            var dialect = sub.getOriginalShellDialect();
            setState(getState()
                    .toBuilder()
                    .osType(sub.getOsType())
                    .shellDialect(dialect.isMarkerDialect() ? getState().getShellDialect() : dialect)
                    .running(true)
                    .osName(sub.getOsName())
                    .build()
                    .asNeeded());
        });

        // License failures are ignored. A failure whose message contains "Failed to exec" sets
        // reachable to true, and any other failure leaves the state unchanged.
        sub.onStartupFail(throwable -> {
            if (throwable instanceof LicenseRequiredException) {
                return;
            }

            boolean gatewayExecFailure = throwable.getMessage() != null
                    && throwable.getMessage().contains("Failed to exec");
            if (gatewayExecFailure) {
                var running = getState().toBuilder();
                running.reachable(true);
                setState(running.build().asNeeded());
            }
        });

        // The install's licensed feature, if it has one, is required of the sub shell before it is
        // returned.
        getInstall().getStore().checkLicenseRequirement().ifPresent(feature -> {
            sub.requireLicensedFeature(feature);
        });
        return sub;
    }

    @Override
    public ShellControl createGuestShell() {
        if (supportsSsh()) {
            return super.createGuestShell();
        }

        return createLxcShell();
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        var other = (ProxmoxContainerStore) newer;
        return toBuilder()
                .name(other.name)
                .identity(identity != null ? identity : other.identity)
                .build();
    }

    @Override
    public void checkComplete() {
        // Checks the hypervisor host, the identity's parts when an identity is set, the SSH
        // options and then the install, in that order, and the first failed check throws.
        Validators.nonNull(getHypervisorHost());
        Validators.isType(getHypervisorHost(), ShellStore.class);
        getHypervisorHost().getStore().checkComplete();

        if (identity != null) {
            identity.checkComplete();
            identity.checkCompleteUser();
            identity.checkCompletePassword();
            identity.checkCompleteSshIdentity();
        }
        SshOptions.validate(additionalOptions);

        Validators.nonNull(install);
        Validators.isType(install, ProxmoxInstallStore.class);
        install.checkComplete();
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl parent) {
        return commands -> {
            // Don't use identity user here!
            var b = commands.add(0, "pct", "exec", "" + vmid, "--");
            return parent.command(b).elevated(ProxmoxCommands.elevationFunction()).executeAndCheck();
        };
    }

    @Override
    public Class<VmState> getStateClass() {
        return VmState.class;
    }

    @Override
    public void prepareGuestShell(ShellControl parent) {
        // Applies the install's license requirement to the parent shell before the guest shell is
        // opened on it.
        getInstall().getStore().checkLicenseRequirement().ifPresent(feature -> {
            parent.requireLicensedFeature(feature);
        });
    }

    @Override
    public void updateGuestState(ShellControl parent) {
        // When the container is not running, only the running state is updated and the IP and
        // reachability checks are skipped.
        refreshRunningState(parent);
        if (!getState().getRunning()) {
            setCache("reachableCheck", null);
            return;
        }

        var stateToBuild = getState().toBuilder();

        // An enabled custom IP skips the lookup. When no IP is found, the IP is cleared, reachable
        // is set to false and the method returns without touching the cache.
        if (getCustomIp() == null || !getCustomIp().use()) {
            var ip = ProxmoxCommands.getContainerIp(parent, vmid);
            if (ip.isEmpty()) {
                setState(stateToBuild.ip(null).reachable(false).build());
                return;
            }

            stateToBuild.ip(ip.get());
            setState(stateToBuild.build());
        }

        // A cached true skips the network probe, which otherwise uses the effective IP and the
        // configured port, or port 22 when none is set.
        boolean reachable = (Boolean) getCache("reachableCheck", Boolean.class, false)
                || NetworkReachability.isReachable(
                parent, getEffectiveIp(), getPort() != null ? getPort() : 22);
        setCache("reachableCheck", reachable);
        stateToBuild.reachable(reachable);
        // The cache keeps only the network result. A guest found reachable only through this exec
        // check is not cached, so the next update probes the network again.
        if (!reachable) {
            stateToBuild.reachable(GuestReachabilityChecker.checkReachable(
                    this, parent, ExecPredicates.wrap(guestExecPredicate(parent))));
        }
        setState(stateToBuild.build());
    }
}
