/*
 * Represents one Hyper-V guest VM, reached over SSH when its IP answers and otherwise, for Windows
 * guests, through a PowerShell session on the hypervisor host. updateGuestState runs queries on
 * the host to fill VmStoreState with the power state, IP, OS name and SSH reachability. Shell
 * creation, the file system and desktop access then read reachable and osType to choose between
 * SSH and PowerShell. start, stop and pause each check the license, open a command view for this
 * VM on the host session, run the action and then re-read the power state through refreshVmState.
 * vmId also supplies the fixed child id used to match this entry.
 */
package io.miraria.ext.proc.hyperv;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ConnectionFileSystem;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.pss.PowerShellFileSystem;
import io.miraria.ext.proc.pss.PsSessionStore;
import io.miraria.ext.proc.ssh.SshHostChecks;
import io.miraria.ext.proc.vm.VmReachability;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.OptionalInt;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("hyperVVm")
public final class HyperVVmStore extends VmSshStore<VmStoreState>
        implements FixedChildStore, NameableStore, PauseableStore, StartableStore, StoppableStore {

    /**
     * The install store supplies the hypervisor host and the command view that every VM query and
     * action goes through.
     */
    private final DataStoreEntryRef<HyperVInstallStore> install;
    private final String name;
    private final String vmId;

    @Override
    public boolean supportsDesktopAccess() {
        // Desktop access is offered only after a probe found the VM reachable; a null (not yet
        // probed) value counts as false.
        return Boolean.TRUE.equals(getState().getReachable());
    }

    @Override
    public void checkComplete() {
        super.checkComplete();

        Validators.nonNull(vmId);
        Validators.nonNull(install);
        // Ensures the reference really holds a HyperVInstallStore, since the rest of the class
        // casts it to that type.
        Validators.isType(install, HyperVInstallStore.class);
        install.checkComplete();
    }

    @Override
    @SneakyThrows
    public ShellControl createGuestShell() {
        var rdp = Boolean.TRUE.equals(getState().getReachable());
        if (rdp) {
            return super.createGuestShell();
        }

        // An unreachable guest whose osType is not Windows, including one never probed (null
        // osType), cannot be reached and raises an expected error.
        if (getState().getOsType() != OsType.WINDOWS) {
            throw ErrorEventFactory.expected(new IllegalStateException("""
                    Unable to connect to VM as no running SSH server has been detected.

                    Hyper-V can't run commands on non Windows guest systems to start an SSH server automatically, so you have to do it by yourself."""));
        }

        // Opens a PowerShell session through the host as gateway, targets the VM by its id and
        // uses the same identity as SSH.
        return PsSessionStore.builder()
                .gateway(install.getStore().getHost())
                .connectionMethod(PsSessionStore.VmIdMethod.builder().vmId(vmId).build())
                .identity(getIdentity())
                .build()
                .standaloneControl();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        return install != null ? install.getStore().getHost() : null;
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl control) {
        // When no password is configured, the predicate always returns false, so commands cannot
        // be run in the guest this way.
        var password = getIdentity().unwrap().getPassword();
        if (password instanceof SecretNoneStrategy) {
            return builder -> false;
        }

        return builder -> {
            // The password is requested each time the predicate runs, and a null secret aborts
            // with false.
            var pass = password.query().query("Password for guest VM").getSecret();
            if (pass == null) {
                return false;
            }

            // The script's lines are joined with ";" so they run as one PowerShell command. The
            // password is quoted as a literal, and the guest command is built in full for this
            // control before being placed in the script block.
            var command = """
                    $username = "%s"
                    $password = convertto-securestring -String %s -AsPlainText -Force
                    $cred = new-object -typename System.Management.Automation.PSCredential -argumentlist $username, $password
                    Invoke-Command -VmID "%s" -Credential $cred -ScriptBlock { %s }
                    """.formatted(
                            getIdentity().unwrap().getUsername().retrieveUsername(),
                            ShellDialects.POWERSHELL.literalArgument(pass.getSecretValue()),
                            vmId,
                            builder.buildFull(control))
                    .lines()
                    .collect(Collectors.joining(";"));
            var out = control.command(command)
                    .sensitive()
                    .readStdoutIfPossible();
            // Success means only that standard output could be read.
            return out.isPresent();
        };
    }

    @Override
    public Class<VmStoreState> getStateClass() {
        return VmStoreState.class;
    }

    @Override
    public ShellControl prepareHostShell(ShellControl parent) {
        return parent.subShell(ShellDialects.POWERSHELL);
    }

    @Override
    public void prepareGuestShell(ShellControl sc) {
        sc.requireLicensedFeature(LicenseProvider.get().getFeature("hyperV"));
    }

    @Override
    @SneakyThrows
    public void updateGuestState(ShellControl host) {
        // The command view is scoped to this vmId on the given host shell.
        var view = ((HyperVInstallStore) getInstall().getStore()).commandView(host).forVm(vmId);
        try (var guest = view.getShellControl().start()) {
            view.prepareCommand().execute();
            refreshVmState(view);

            // running is never null here because refreshVmState always sets it, so a stopped VM
            // stops the probe after its state is saved.
            if (!getState().getRunning()) {
                return;
            }

            var builder = getState().toBuilder();

            // No custom IP configured, so query the VM for its address
            if (getCustomIp() == null || !getCustomIp().use()) {
                var ip = view.queryIpAddress();
                builder.ip(ip.isPresent() ? ip.get() : null);

                if (ip.isEmpty()) {
                    // If no IP is found, the VM is marked unreachable and stored before an
                    // expected error is thrown, so the OS and SSH checks are skipped.
                    setState(builder.reachable(false).build());

                    var message = "Unable to determine external IP address for VM " + this.name + ".\n\n"
                            + "Is the VM fully running, has the network adapter initialized, and is the Hyper-V integration service running on the guest?";
                    throw ErrorEventFactory.expected(new IllegalStateException(message));
                } else {
                    setState(builder.build());
                }
            }

            var rawOsName = view.queryGuestOsName();
            builder.osName(rawOsName);
            // Example: "Windows Server" maps to WINDOWS, "FreeBSD" to BSD, any other non-null name
            // to LINUX, and null stays null.
            var osType = rawOsName == null
                    ? null
                    : rawOsName.contains("Windows")
                            ? OsType.WINDOWS
                            : (rawOsName.contains("BSD") ? OsType.BSD : OsType.LINUX);
            builder.osType(osType);

            // Check that we can connect over SSH
            var reachable = SshHostChecks.canScanHost(
                    view.getShellControl(), getEffectiveIp(), getPort() != null ? getPort() : 22);
            builder.reachable(reachable);

            // Fall back to another reachability check for Windows guests
            if (!reachable && osType == OsType.WINDOWS) {
                builder.reachable(VmReachability.checkReachable(this, guest, osType));
            }

            // The builder still holds the IP set earlier, so this final write stores the IP, OS
            // and reachability together.
            setState(builder.build());
        }
    }

    private void refreshVmState(HyperVCommandView.VmView view) {
        var builder = getState().toBuilder();
        var raw = view.queryState();
        builder.stateString(raw);
        // Only the exact string "Running" counts as running; any other value, or null, sets
        // running to false.
        builder.running("Running".equals(raw));
        setState(builder.build());
    }

    @Override
    @SneakyThrows
    public FileSystem createFileSystem() {
        var sc = standaloneControl();
        var rdp = Boolean.TRUE.equals(getState().getReachable());
        // SSH-reachable guests get a ConnectionFileSystem and all others a PowerShellFileSystem,
        // both built on the same standalone control.
        return rdp ? new ConnectionFileSystem(sc) : new PowerShellFileSystem(sc);
    }

    @Override
    public void start() throws Exception {
        ((HyperVInstallStore) getInstall().getStore()).checkLicense();

        // Reuses the host's session or starts one, then scopes the command view to this VM.
        var view = ((HyperVInstallStore) getInstall().getStore())
                .commandView(((ShellStore)
                                ((HyperVInstallStore) getInstall().getStore()).getHost().getStore())
                        .getOrStartSession())
                .forVm(vmId);
        view.startVm();
        // Re-reads the state so that running and stateString reflect the action just taken.
        refreshVmState(view);
    }

    @Override
    public void stop() throws Exception {
        ((HyperVInstallStore) getInstall().getStore()).checkLicense();

        var view = ((HyperVInstallStore) getInstall().getStore())
                .commandView(((ShellStore)
                                ((HyperVInstallStore) getInstall().getStore()).getHost().getStore())
                        .getOrStartSession())
                .forVm(vmId);
        view.stopVm();
        // Same refresh after a stop.
        refreshVmState(view);
    }

    @Override
    public void pause() throws Exception {
        ((HyperVInstallStore) getInstall().getStore()).checkLicense();

        var view = ((HyperVInstallStore) getInstall().getStore())
                .commandView(((ShellStore)
                                ((HyperVInstallStore) getInstall().getStore()).getHost().getStore())
                        .getOrStartSession())
                .forVm(vmId);
        view.suspendVm();
        // After a suspend the raw state is no longer "Running", so running becomes false.
        refreshVmState(view);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id is the hash of vmId, so two VMs with equal id strings get the same fixed id.
        return OptionalInt.of(vmId.hashCode());
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        var n = (HyperVVmStore) newer;
        // Keeps every field of this store and takes the newer store's identity only when this one
        // has none.
        return toBuilder()
                .identity(identity != null ? identity : n.identity)
                .build();
    }
}
