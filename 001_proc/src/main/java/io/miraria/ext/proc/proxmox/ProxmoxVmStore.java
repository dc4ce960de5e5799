/*
 * Represents one Proxmox QEMU virtual machine as a guest store and drives it through `qm` commands
 * run in an elevated shell on the install's host. `updateGuestState` and the start, stop and pause
 * actions end by re-reading the VM status through `refreshRunningState`, which writes the running
 * flag into the store state. A successful reachability result is cached under the "reachableCheck"
 * key and dropped whenever the VM is seen not running. `guestExecPredicate` runs commands inside
 * the guest through the QEMU guest agent and is also used as a fallback reachability probe.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.proc.network.NetworkReachability;
import io.miraria.ext.proc.util.ExecPredicates;
import io.miraria.ext.proc.vm.GuestReachabilityChecker;
import io.miraria.ext.proc.vm.VmSshStore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("proxmoxVm")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class ProxmoxVmStore extends ProxmoxGuestStore<ProxmoxVmStoreState> {

    /**
     * Requires a non-null install of type `ProxmoxInstallStore` and then checks the install
     * itself, so an incomplete install makes this VM incomplete too.
     */
    @Override
    public void checkComplete() {
        super.checkComplete();
        Validators.nonNull(install);
        Validators.isType(install, ProxmoxInstallStore.class);
        install.checkComplete();
    }

    /**
     * Returns a copy with `dontUseGateway` set to the given value as is; this instance is not
     * changed.
     */
    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean b) {
        return toBuilder()
                .dontUseGateway(b)
                .build();
    }

    /**
     * Builds, but does not run, an elevated `qm monitor <vmid>` command on the session of the
     * install's host.
     */
    public CommandControl monitorCommand() {
        return ((ShellStore) install.getStore().getHost().getStore())
                .getOrStartSession()
                .command(builder -> {
                    builder.add("qm", "monitor", vmid + "");
                })
                .elevated(ProxmoxCommands.elevation());
    }

    /**
     * Only when the install reports a license requirement does the guest shell get that feature
     * marked as required.
     */
    @Override
    public void prepareGuestShell(ShellControl sc) {
        var r = install.getStore().checkLicenseRequirement();
        if (r.isPresent()) {
            sc.requireLicensedFeature(r.get());
        }
    }

    /**
     * Adds the Proxmox networking documentation link to the error event of the exception built by
     * the superclass.
     */
    @Override
    protected Exception createReachableException() {
        var r = super.createReachableException();
        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(r)
                .documentationLink(DocumentationLink.PROXMOX_NETWORKING));
        return r;
    }

    /**
     * Refreshes the running state first, then resolves the guest IP unless a custom IP is in use,
     * then probes reachability. A VM that is not running leaves early with the cache cleared and
     * its IP and reachable fields untouched.
     */
    @Override
    public void updateGuestState(ShellControl sc) {
        refreshRunningState(sc);
        if (!getState().getRunning()) {
            setCache("reachableCheck", null);
            return;
        }

        var newState = getState().toBuilder();
        // With no custom IP, or one whose `use()` is false, the IP comes from the guest agent.
        if (!(getCustomIp() != null && getCustomIp().use())) {
            ProxmoxCommands.prepareGuestAgent(sc, vmid);

            var qemuIp = ProxmoxCommands.getGuestIp(sc, vmid);
            // An empty result stores a null IP and reachable=false before throwing, so the state
            // still reflects the failure after the exception.
            if (qemuIp.isEmpty()) {
                setState(newState.ip(null)
                        .reachable(false)
                        .build());
                var ex = new IllegalStateException(
                        "Unable to determine external IP address for vm "
                                + name
                                + " via network-get-interfaces\n\nIs the VM fully started up, has the network interface initialized, "
                                + "and is the QEMU guest agent running on the guest?");
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                        .expected()
                        .documentationLink(DocumentationLink.PROXMOX_NETWORKING));
                throw ex;
            }
            newState.ip(qemuIp.get());
            setState(newState.build());
        }

        // A successful check is cached until the VM stops running
        var cachedIp = getCache("reachableCheck", Boolean.class, false);
        // A cached true skips the network probe; otherwise the effective IP is probed on the
        // configured port, or 22 when no port is set.
        var reachable = cachedIp
                || NetworkReachability.isReachable(
                        sc, getEffectiveIp(), getPort() != null ? getPort().intValue() : 22);
        setCache("reachableCheck", reachable);
        newState.reachable(reachable);

        // When the network probe fails, reachability is decided instead by running a check inside
        // the guest through the guest agent.
        if (!reachable) {
            var predicate = guestExecPredicate(sc);
            var r = GuestReachabilityChecker.check(this, sc, ExecPredicates.of(predicate));
            newState.reachable(r);
        }

        setState(newState.build());
    }

    /**
     * Treats only the exact status "running" as running; any other status such as "stopped" or
     * "paused" clears the cached reachability.
     */
    private void refreshRunningState(ShellControl sc) {
        var newState = getState().toBuilder();
        var status = ProxmoxCommands.getVmStatus(sc, vmid);
        newState.stateString(status);

        var running = "running".equals(status);
        if (!running) {
            setCache("reachableCheck", null);
        }
        newState.running(running);
        setState(newState.build());
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl sc) {
        return cb -> {
            var r = sc.command(cb.add(0, "qm", "guest", "exec", vmid + "", "--"))
                    .elevated(ProxmoxCommands.elevation())
                    .readStdoutIfPossible();
            if (r.isEmpty()) {
                return false;
            }

            var tree = JacksonMapper.getDefault().readTree(r.get());
            if (!tree.isObject() || !tree.has("exitcode")) {
                return false;
            }

            var t = tree.required("exitcode").asInt();
            return t == 0;
        };
    }

    @Override
    public Class<ProxmoxVmStoreState> getStateClass() {
        return ProxmoxVmStoreState.class;
    }

    /**
     * A "paused" or "suspended" status is resumed with `qm resume`; any other status is started
     * with `qm start`.
     */
    public void start() {
        install.getStore().checkLicenseOrThrow();

        ShellControl lsc = ((ShellStore) install.getStore().getHost().getStore())
                .getOrStartSession();
        var status = lsc.command(CommandBuilder.of().add("qm", "status", vmid + ""))
                .elevated(ProxmoxCommands.elevation())
                .readStdoutOrThrow();
        lsc.command(CommandBuilder.of()
                        .add(
                                "qm",
                                status.contains("paused") || status.contains("suspended") ? "resume" : "start",
                                vmid + ""))
                .elevated(ProxmoxCommands.elevation())
                .execute();
        refreshRunningState(lsc);
    }

    public void stop() {
        install.getStore().checkLicenseOrThrow();

        // Any session to the guest is handled before `qm stop` takes the VM down.
        stopSessionIfNeeded();

        ShellControl lsc = ((ShellStore) install.getStore().getHost().getStore()).getOrStartSession();
        lsc.command(CommandBuilder.of().add("qm", "stop", vmid + ""))
                .elevated(ProxmoxCommands.elevation())
                .execute();
        refreshRunningState(lsc);
    }

    public void pause() {
        install.getStore().checkLicenseOrThrow();

        ShellControl lsc = ((ShellStore) install.getStore().getHost().getStore()).getOrStartSession();
        lsc.command(CommandBuilder.of().add("qm", "suspend", vmid + ""))
                .elevated(ProxmoxCommands.elevation())
                .execute();
        refreshRunningState(lsc);
    }

    /**
     * Takes the name from the other store and keeps this store's identity, using the other's only
     * when this one has none.
     */
    @Override
    public FixedChildStore merge(FixedChildStore other) {
        var o = (ProxmoxVmStore) other;
        return toBuilder().name(o.name).identity(identity != null ? identity : o.identity).build();
    }
}
