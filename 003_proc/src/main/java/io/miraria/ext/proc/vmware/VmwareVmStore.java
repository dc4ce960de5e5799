/*
 * Represents one VMware virtual machine and controls it by running commands built by
 * VmwareHelper.vmrunCommand, either through a session on the installation's host or inside the
 * guest. Every lifecycle call (start, stop, pause) checks the installation's license, runs its
 * command, then re-reads the tools state into the shared State. updateGuestState builds on that
 * refresh and, only for a running machine, adds guest OS info, the guest IP and a reachability
 * flag. It tests reachability by SSH first and falls back to running a program in the guest.
 */
package io.miraria.ext.proc.vmware;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.util.SecretManager;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.FailableSupplier;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.ssh.SshHostChecks;
import io.miraria.ext.proc.util.GuestExecPredicates;
import io.miraria.ext.proc.vm.VmReachability;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("vmwareMachine")
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VmwareVmStore extends VmSshStore<VmwareVmStore.State>
        implements FixedChildStore,
                InternalCacheDataStore,
                NameableStore,
                SelfReferentialStore,
                ShellStore,
                StatefulDataStore<VmwareVmStore.State>,
                PauseableStore,
                StartableStore,
                StoppableStore {

    /**
     * Installation entry whose store supplies the host session and license check; checkComplete
     * requires it to hold a VmwareInstallation.
     */
    DataStoreEntryRef<VmwareInstallation> install;
    /**
     * Passed to every command built here and hashed for the fixed child id.
     */
    FilePath definitionFile;
    EncryptedValue<SecretRetrievalStrategy> encryptionPassword;
    boolean useGui;
    String name;

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl proc) {
        // Runs the given command inside the guest and reports whether it succeeded, so
        // reachability can be tested without SSH.
        return commandBuilder -> {
            var b = VmwareHelper.vmrunCommand(this, true)
                    .add("runProgramInGuest")
                    .addFile(definitionFile)
                    .add(commandBuilder);
            return b.build(proc).executeAndCheck();
        };
    }

    @Override
    public void checkComplete() {
        // Base fields are validated first, then the VMware-specific ones.
        super.checkComplete();
        Validators.nonNull(install);
        Validators.isType(install, VmwareInstallation.class);
        // Validates the referenced installation as well, so an incomplete installation makes this
        // store incomplete.
        install.checkComplete();
        Validators.nonNull(definitionFile);
        Validators.nonNull(encryptionPassword);
    }

    public FailableSupplier<SecretValue> getEncryptionPasswordSupplier() {
        return () -> {
            var prompt = getState().getDisplayName() + "'s encryption password";
            var retrieved = SecretManager.retrieve(encryptionPassword.getValue(), prompt, getSelfEntry().getUuid(), 1, true);
            // A failed or empty retrieval falls back to an empty in-place secret, so callers never
            // get null from the supplier.
            return Objects.requireNonNullElse(retrieved, InPlaceSecretValue.of(""));
        };
    }

    public FailableSupplier<SecretValue> getPasswordSupplier() {
        return () -> {
            var prompt = getState().getDisplayName() + "'s password";
            var retrieved = SecretManager.retrieve(
                    getIdentity().unwrap().getPassword(), prompt, getSelfEntry().getUuid(), 0, true);
            return Objects.requireNonNullElse(retrieved, InPlaceSecretValue.of(""));
        };
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        // Without an installation there is no host to report, so null is returned.
        if (install != null) {
            return install.getStore().getHost();
        }
        return null;
    }

    @Override
    public void start() {
        // The license is checked before a host session is opened, so a failed check runs no
        // command.
        install.getStore().checkLicense();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        // The useGui flag chooses the "gui" or "nogui" start mode.
        var builder = VmwareHelper.vmrunCommand(this, false).add("start").addFile(definitionFile).add(isUseGui() ? "gui" : "nogui");
        sc.command(builder).execute();
        // The state is re-read after the command so the running flag reflects its outcome.
        refreshVmState(sc);
    }

    @Override
    public void stop() {
        install.getStore().checkLicense();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        // Stops in "hard" mode.
        var builder =
                VmwareHelper.vmrunCommand(this, false).add("stop").addFile(definitionFile).add("hard");
        sc.command(builder).execute();
        refreshVmState(sc);
    }

    @Override
    public void pause() {
        install.getStore().checkLicense();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        // Suspends in "soft" mode.
        var builder = VmwareHelper.vmrunCommand(this, false)
                .add("suspend")
                .addFile(definitionFile)
                .add("soft");
        sc.command(builder).execute();
        refreshVmState(sc);
    }

    @Override
    public Class<State> getStateClass() {
        return State.class;
    }

    @Override
    public void prepareGuestShell(ShellControl sc) {
        sc.requireLicensedFeature(LicenseProvider.get().getFeature("vmware"));
    }

    @Override
    public void updateGuestState(ShellControl sc) {
        refreshVmState(sc);
        // A machine that is not running keeps only the refreshed tools state, with no OS, IP or
        // reachability update.
        if (!getState().getRunning()) {
            return;
        }

        var newState = VmwareHelper.withGuestOsInfo(sc, this, getState());
        // OS info is stored before the IP lookup, so it is kept even if a later step throws.
        setState(newState);

        var newBuilder = newState.toBuilder();
        // Skips the guest IP query when a custom IP is set and marked for use.
        if (getCustomIp() == null || !getCustomIp().use()) {
            newBuilder.ip(VmwareHelper.getGuestIpAddress(sc, this));
            setState(newBuilder.build());
        }

        // Port 22 is used when no port is configured.
        var reachable = SshHostChecks.canScanHost(sc, getEffectiveIp(), getPort() != null ? getPort() : 22);
        newBuilder.reachable(reachable);

        // Without SSH access, check reachability by running commands in the guest
        if (!reachable) {
            var check = guestExecPredicate(sc);
            var execMachine = GuestExecPredicates.wrap(check);
            var execReachable = VmReachability.checkReachable(this, sc, execMachine);
            newBuilder.reachable(execReachable);
        }

        // A single final write stores the reachability from SSH or from the guest fallback.
        setState(newBuilder.build());
    }

    public OptionalInt getFixedId() {
        // Objects.hash wraps the single value in an array, so the id is 31 plus the file's hash
        // code, or 31 when it is null.
        return OptionalInt.of(Objects.hash(definitionFile));
    }

    public FixedChildStore merge(FixedChildStore other) {
        // Keeps all of this store's fields and takes only the identity from the other store when
        // this one has none.
        var o = (VmwareVmStore) other;
        return toBuilder()
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    @Override
    public void throwIfNotRunning() {
        var su = getState().getRunning();
        if (!su) {
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Virtual machine is not running or does not have vm tools installed"));
        }
    }

    private void refreshVmState(ShellControl sc) {
        var newBuilder = getState().toBuilder();
        var futureState = VmwareHelper.getToolsState(sc, this);
        newBuilder.stateString(futureState);
        // Only the exact string "running" counts as running; any other value, including null, sets
        // the flag to false.
        newBuilder.running("running".equals(futureState));
        setState(newBuilder.build());
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    public static class State extends VmStoreState {
        /**
         * Used as the VM's name in the password prompts.
         */
        String displayName;

        @Override
        public DataStoreState mergeCopy(DataStoreState other) {
            var o = (State) other;
            var b = toBuilder();
            mergeBuilder(o, b);
            // mergeBuilder merges the base fields, and useNewer picks the display name.
            return b.displayName(useNewer(displayName, o.displayName)).build();
        }
    }
}
