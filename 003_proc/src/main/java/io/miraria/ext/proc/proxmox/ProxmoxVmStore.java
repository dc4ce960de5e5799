/*
 * Represents one Proxmox virtual machine, addressed by its vmid on the install it belongs to and
 * reached over SSH as a VM guest. Lifecycle actions and state refreshes run elevated qm commands
 * on the install host's session. Each lifecycle action first checks the install's license and ends
 * by reading the VM status back into the state. updateGuestState builds on that status: it stops
 * early for a non-running VM, otherwise finds the guest IP through the guest agent unless a custom
 * IP is in use, then tests SSH reachability with a guest-exec fallback.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.proc.ssh.SshHostChecks;
import io.miraria.ext.proc.util.GuestExecPredicates;
import io.miraria.ext.proc.vm.VmReachability;
import io.miraria.ext.proc.vm.VmSshStore;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@JsonTypeName("proxmoxVm")
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ProxmoxVmStore extends VmSshStore<ProxmoxVmStoreState> implements ProxmoxVmidStore {

    DataStoreEntryRef<ProxmoxStore> install;

    int vmid;

    String name;

    /**
     * Returns an elevated command for the VM's qm monitor on the install host, opening that host's
     * session if needed; the caller runs it.
     */
    public CommandControl monitorCommand() throws Exception {
        var sc = install.getStore().getHost().getStore();
        var shell = sc.getOrStartSession();
        return shell.command(cc -> cc.add("qm", "monitor", vmid + ""))
                .elevated(ProxmoxCommands.elevationFunction());
    }

    /**
     * Keeps this store's settings but takes the name from the other store; the identity comes from
     * the other store only when this one has none.
     */
    @Override
    public FixedChildStore merge(FixedChildStore other) {
        var o = (ProxmoxVmStore) other;
        var newName = o.name;

        var pb = toBuilder().name(newName)
                .identity(getIdentity() != null ? getIdentity() : o.getIdentity());

        return pb.build();
    }

    @Override
    public void checkComplete() {
        super.checkComplete();

        // The install must be present and hold a ProxmoxStore before its own completeness is
        // checked, otherwise the later calls would fail on null or on a cast.
        Validators.nonNull(install);
        Validators.isType(install, ProxmoxStore.class);
        install.checkComplete();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        return install != null ? install.getStore().getHost() : null;
    }

    /**
     * The returned predicate prefixes a command with qm guest exec for this VM and parses the JSON
     * the host prints. It is true only for an object whose exitcode is 0, and false on empty
     * output or on JSON without an exitcode.
     */
    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl shellControl) {
        return cc -> {
            var full = cc.add(0, "qm", "guest", "exec", vmid + "", "--");
            var out = shellControl.command(full).elevated(ProxmoxCommands.elevationFunction()).readStdoutIfPossible();
            if (out.isEmpty()) {
                return false;
            }

            var node = JacksonMapper.getDefault().readTree(out.get());
            if (!node.isObject() || !node.has("exitcode")) {
                return false;
            }

            return node.required("exitcode").asInt() == 0;
        };
    }

    @Override
    public Class<ProxmoxVmStoreState> getStateClass() {
        return ProxmoxVmStoreState.class;
    }

    @Override
    public void prepareGuestShell(ShellControl sc) {
        install.getStore().checkLicenseRequirement().ifPresent(sc::requireLicensedFeature);
    }

    @Override
    @SneakyThrows
    public void updateGuestState(ShellControl sc) {
        // Update VM state
        refreshVmState(sc);
        // A VM that is not running, including a paused one, gets no IP or reachability update.
        if (!getState().getRunning()) {
            return;
        }

        var stateBuilder = getState().toBuilder();

        // If no custom IP is used, determine it from the guest
        if (getCustomIp() == null || !getCustomIp().use()) {
            // The guest agent is prepared before it is asked for the address. When no address
            // comes back, the IP is cleared and the VM is marked unreachable before the expected
            // error is thrown, so old values do not remain.
            ProxmoxCommands.prepareGuestAgent(sc, vmid);
            var got = ProxmoxCommands.getGuestIp(sc, vmid);
            if (got.isEmpty()) {
                setState(stateBuilder
                        .ip(null)
                        .reachable(false)
                        .build());
                throw ErrorEventFactory.expected(
                        new IllegalStateException(
                                "Unable to determine external IP address for vmid " + vmid
                                        + " via network-get-interfaces"));
            }

            stateBuilder.ip(got.get());
            setState(stateBuilder.build());
        }

        // Try to determine whether it is reachable via SSH
        var reachable = SshHostChecks.canScanHost(sc, getEffectiveIp(), getPort() != null ? getPort() : 22);
        stateBuilder.reachable(reachable);
        // If the SSH scan fails, reachability is checked again through VmReachability using
        // commands run by the guest agent.
        if (!reachable) {
            var pred = guestExecPredicate(sc);
            stateBuilder.reachable(VmReachability.checkReachable(this, sc, GuestExecPredicates.wrap(pred)));
        }

        // Finalized new state
        setState(stateBuilder.build());
    }

    /**
     * Reads the VM status from the host and stores it. Running is true only when the status is
     * exactly "running", so "paused" or "stopped" give false.
     */
    private void refreshVmState(ShellControl sc) throws Exception {
        var stateBuilder = getState().toBuilder();
        var state = ProxmoxCommands.getVmStatus(sc, vmid);
        stateBuilder.stateString(state);
        stateBuilder.running("running".equals(state));
        setState(stateBuilder.build());
    }

    /**
     * A VM whose status output mentions paused or suspended is resumed instead of started, so a VM
     * suspended by pause() is resumed here.
     */
    public void start() throws Exception {
        install.getStore().checkLicenseOrThrow();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        var status = sc.command(CommandBuilder.of().add("qm", "status", vmid + ""))
                .elevated(ProxmoxCommands.elevationFunction())
                .readStdoutOrThrow();
        var resume = status.contains("paused") || status.contains("suspended");
        var cmd = resume ? "resume" : "start";
        sc.command(CommandBuilder.of().add("qm", cmd, vmid + ""))
                .elevated(ProxmoxCommands.elevationFunction())
                .execute();
        refreshVmState(sc);
    }

    /**
     * Stops the VM with qm stop and refreshes the stored status.
     */
    public void stop() throws Exception {
        install.getStore().checkLicenseOrThrow();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        sc.command(CommandBuilder.of().add("qm", "stop", vmid + ""))
                .elevated(ProxmoxCommands.elevationFunction())
                .execute();
        refreshVmState(sc);
    }

    /**
     * Suspends the VM in place; start() later resumes it.
     */
    public void pause() throws Exception {
        install.getStore().checkLicenseOrThrow();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        sc.command(CommandBuilder.of().add("qm", "suspend", vmid + ""))
                .elevated(ProxmoxCommands.elevationFunction())
                .execute();
        refreshVmState(sc);
    }
}
