/*
 * Models one EC2 instance as an SSH host whose cached state (name, type, public DNS address,
 * lifecycle state) is refreshed by listing instances through the view reached via
 * parent.getStore().getParent().getStore(). When useSsm is true, the SSH config swaps the direct
 * host and port for a ProxyCommand from that view, and the base command targets the distinct
 * config host name; otherwise the superclass behaviour applies. Start, stop and pause call the
 * view, then refresh and poll until the instance leaves its transitional state. The nested State
 * merges newer field values into a copy.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.GatewayTunnelStore;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("awsEc2Instance")
public final class AwsEc2InstanceStore
        extends CloudHostSshStore<AwsEc2GroupStore, AwsEc2InstanceStore.State>
        implements FixedChildStore,
                NameableStore,
                NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                HostAddressSwitchStore,
                PauseableStore,
                StartableStore,
                StoppableStore,
                IdentitySwitchStore,
                GatewayTunnelStore {

    /**
     * Used as the filter value when listing instances, as the source of the fixed child id, and as
     * the argument for the SSH proxy command and for start, stop and hibernate calls.
     */
    private final String instanceId;
    /**
     * A null value is treated like false by every check in this class, although checkComplete
     * rejects null.
     */
    private final Boolean useSsm;

    @Override
    protected Optional<SshConfig> buildBaseConfig() {
        // With SSM the entries are ProxyCommand, then User, then any extra options; without SSM no
        // base config is produced.
        if (useSsm != null && useSsm) {
            var fileView = parent.getStore().getParent().getStore().view();
            var options = new ArrayList<KeyValue>();
            options.add(new KeyValue("ProxyCommand", fileView.getSshCommand(instanceId)));
            options.add(new KeyValue("User", getUser().retrieveUsername()));
            var add = getAdditionalOptions();
            if (add != null) {
                // Only the first config entry of the additional options is merged.
                options.addAll(add.getConfigEntries().getFirst().getConfig());
            }
            var configHost = new SshConfig.HostEntry(distinctConfigHostName(), options);
            return Optional.of(new SshConfig(configHost));
        }

        return Optional.empty();
    }

    @Override
    protected String distinctConfigHostName() {
        // Appends "_aws" to the superclass name, so a host "web" becomes "web_aws"; every SSM
        // config and command here uses this same name.
        return super.distinctConfigHostName() + "_aws";
    }

    @Override
    public SshConfig toConfigHost() {
        var fileView = parent.getStore().getParent().getStore().view();
        var isDefault =
                fileView.getOwner().getConfigFile().equals(AwsCommandView.defaultConfigPath());
        // The rewrite only happens for the default AWS config file with SSM enabled; all other
        // cases keep the plain host entry.
        if (!isDefault || useSsm == null || !useSsm) {
            return super.toConfigHost();
        }

        // SSM connections go through a proxy command instead of a direct host and port
        var orig = super.toConfigHost();
        // HostName and Port are removed because the ProxyCommand supplies the connection, and the
        // list from the superclass entry is edited in place.
        var newOpts = orig.getConfigEntries().getFirst().getConfig();
        newOpts.removeIf(entry -> entry.getKey().equals("HostName"));
        newOpts.removeIf(entry -> entry.getKey().equals("Port"));
        newOpts.add(new KeyValue("ProxyCommand", fileView.getSshCommand(instanceId)));
        newOpts.add(new KeyValue("User", getUser().retrieveUsername()));
        return new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), newOpts));
    }

    @Override
    public ShellControlFunction shellFunction() {
        var base = super.shellFunction();
        // The base control is only created when the function is invoked, so the AWS adaptation is
        // applied to each new control.
        return () -> {
            var control = base.control();
            adaptShellControl(control);
            return control;
        };
    }

    /**
     * Maps failures through the AWS exception converter and requires the "aws" licensed feature
     * before the shell can be used.
     */
    protected void adaptShellControl(ShellControl shellControl) {
        shellControl.withExceptionConverter(AwsCommandView.exceptionConverter());
        shellControl.requireLicensedFeature(LicenseProvider.get().getFeature("aws"));
    }

    @Override
    public CommandBuilder buildBaseCommand() {
        if (useSsm != null && useSsm) {
            // Passing true makes refreshState throw when the instance is missing, ambiguous or not
            // running, so no command is built for an unusable instance.
            refreshState(true);

            var host = distinctConfigHostName();
            // With username "admin" and host "web_aws" the target is "admin@web_aws"; with no
            // username it is just "web_aws".
            var user = identity.unwrap().getUsername().hasUser()
                    ? identity.unwrap().getUsername().retrieveUsername() + "@"
                    : "";
            var target = user + host;
            var command = CommandBuilder.of().addQuoted(target);
            command.environment(
                    parent.getStore().getParent().getStore().view().getEnvironment());
            return command;
        }

        return super.buildBaseCommand();
    }

    @Override
    protected void refreshState(boolean wait) {
        var fileView = parent.getStore().getParent().getStore().view();
        // For instance id "i-1" the filter is "Name=instance-id,Values=i-1".
        var instances = fileView.listInstances("Name=instance-id,Values=" + instanceId);
        if (instances.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Instance " + instanceId + " does not exist"));
        }
        // Exactly one match is required; zero and several matches each raise their own expected
        // error.
        if (instances.size() != 1) {
            throw ErrorEventFactory.expected(new IllegalStateException("Ambiguous instance id " + instanceId));
        }
        var instance = instances.getFirst();
        var s = State.builder()
                .instanceName(instance.getInstanceName())
                .instanceType(instance.getInstanceType())
                .address(HostAddress.of(instance.getPublicDnsName()))
                .state(instance.getState())
                .build();
        // Merging through mergeCopy keeps existing values where the new listing gives none, per
        // useNewer.
        setState(getState().mergeCopy(s));

        // Only callers that need a usable instance pass true; lifecycle polling passes false so
        // transitional states don't throw.
        if (wait) {
            if (!"running".equals(getState().getState())) {
                throw ErrorEventFactory.expected(new IllegalStateException("Instance is not running"));
            }
        }
    }

    @Override
    public void checkComplete() {
        super.checkComplete();

        // The parent must be an AwsEc2GroupStore and complete itself, since every AWS call goes
        // through its parent chain.
        Validators.nonNull(parent);
        Validators.isType(parent, AwsEc2GroupStore.class);
        parent.checkComplete();

        Validators.nonNull(instanceId);
        Validators.nonNull(useSsm);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on instanceId, so refreshed copies of the same instance keep the
        // same fixed id.
        return OptionalInt.of(Objects.hash(instanceId));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newStore) {
        var n = (AwsEc2InstanceStore) newStore;

        // Keeps this store's fields and identity, falling back to the new store's identity only
        // when this one has none.
        var b = toBuilder().identity(identity != null ? identity : n.identity);
        return b.build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String newAddress) {
        // Only the cached state address changes; returning empty means no replacement store is
        // produced.
        setState(getState()
                .toBuilder()
                .address(getState().getAddress().withValue(newAddress))
                .build());
        return Optional.empty();
    }

    @Override
    public String getName() {
        // Comes from the refreshed state, so it stays null until a refresh has filled it.
        return getState().getInstanceName();
    }

    /**
     * SSM connections are not offered as gateways.
     */
    public boolean supportsGateway() {
        if (useSsm != null && useSsm) {
            return false;
        }
        return true;
    }

    @Override
    public Class<State> getStateClass() {
        return State.class;
    }

    @Override
    public void pause() {
        // The license check runs before any AWS call is made.
        LicenseProvider.get().getFeature("aws").throwIfUnsupported();

        var fileView = parent.getStore().getParent().getStore().view();
        fileView.hibernateInstance(instanceId);
        refreshState(false);
    }

    @Override
    public void start() {
        LicenseProvider.get().getFeature("aws").throwIfUnsupported();

        var fileView = parent.getStore().getParent().getStore().view();
        fileView.startInstance(instanceId);
        // Polls at most 20 times with 2 second sleeps, about 40 seconds, ending early once the
        // state is no longer "pending"; it does not throw if still pending.
        for (int i = 0; i < 20; i++) {
            refreshState(false);
            var c = "pending".equals(getState().getState());
            if (!c) {
                break;
            }

            ThreadHelper.sleep(2000);
        }
    }

    @Override
    public void stop() {
        LicenseProvider.get().getFeature("aws").throwIfUnsupported();

        // Any open session is stopped first; polling then allows 25 tries, about 50 seconds, while
        // the state is "stopping".
        stopSessionIfNeeded();
        var fileView = parent.getStore().getParent().getStore().view();
        fileView.stopInstance(instanceId);
        for (int i = 0; i < 25; i++) {
            refreshState(false);
            var c = "stopping".equals(getState().getState());
            if (!c) {
                break;
            }

            ThreadHelper.sleep(2000);
        }
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue value) {
        // Builds a copy carrying the new identity; this store keeps its own identity field.
        return toBuilder().identity(value).build();
    }

    /**
     * Adds instance name and type to the cloud host state fields.
     */
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class State extends CloudHostSshStoreState {

        private final String instanceName;
        private final String instanceType;

        @Override
        public State mergeCopy(DataStoreState other) {
            // The other state must be a State, otherwise the cast throws.
            var n = (State) other;
            var b = toBuilder();
            mergeBuilder(n, b);
            return b.build();
        }

        /**
         * Superclass fields are merged first, then name and type are each picked with useNewer.
         */
        protected void mergeBuilder(State other, StateBuilder<?, ?> builder) {
            super.mergeBuilder(other, builder);
            builder.instanceName(useNewer(instanceName, other.instanceName));
            builder.instanceType(useNewer(instanceType, other.instanceType));
        }
    }
}
