/*
 * Abstract base for SSH connections to cloud machines whose address lives in refreshable state
 * rather than in the stored configuration. Each subclass implements refreshState. buildBaseCommand
 * forces that refresh before it assembles the port and user@host arguments, and getHostAddress
 * reads the address from the state. The username, password and SSH key all come from the one
 * identity value, with no-secret and no-identity fallbacks when parts are missing. Nullable
 * Boolean and Integer fields are read through accessors that supply defaults.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.ssh.SshBaseStore;
import io.miraria.ext.proc.ssh.SshConfig;

import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class CloudHostSshStore<T extends CloudHierarchyStore, S extends CloudHostSshStoreState>
        extends SshBaseStore<S> implements CloudChildStore<T, S> {

    protected final DataStoreEntryRef<T> parent;
    protected final DataStoreEntryRef<NetworkTunnelStore> gateway;
    protected final Integer port;
    protected final IdentityValue identity;
    protected final Boolean dontInteractWithSystem;
    protected final Boolean forwardX11;
    protected final Boolean jumpServer;
    protected final String additionalOptions;

    @Override
    public Class<S> getStateClass() {
        // The cast is unchecked: it reports the base state class whatever S is, unless a subclass
        // overrides it.
        return (Class<S>) CloudHostSshStoreState.class;
    }

    public abstract CloudHostSshStore.CloudHostSshStoreBuilder<?, ?, ?, ?> toBuilder();

    /**
     * This is called with true before a command is built and by the copy-IP action, so that the
     * state address is current.
     */
    protected abstract void refreshState(boolean forceVirtualMachineRefresh);

    @Override
    public void checkComplete() {
        // The gateway is checked for null and type before its own completeness check below. The
        // identity is validated part by part, and the gateway chain is checked last.
        Validators.nonNull(gateway);
        Validators.isType(gateway, NetworkTunnelStore.class);
        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        gateway.checkComplete();
        // The parse result is discarded; parsing here only makes malformed additional options fail
        // validation.
        SshConfig.parse(additionalOptions);
        checkValidGatewayChain();
    }

    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    public SshConfig toConfigHost() {
        var lines = new ArrayList<KeyValue>();
        // The hostname comes from refreshed state, so this uses whatever address the last refresh
        // stored.
        lines.add(new KeyValue("HostName", getHostAddress().get()));
        lines.add(new KeyValue("Port", String.valueOf(port)));
        lines.add(new KeyValue("User", getUser().retrieveUsername()));
        var o = getAdditionalOptions();
        if (o != null) {
            // Only the first host entry of the parsed additional options is merged, appended after
            // HostName, Port and User.
            lines.addAll(o.getConfigEntries().getFirst().getConfig());
        }
        return new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), lines));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        // A null flag counts as false.
        return dontInteractWithSystem != null ? dontInteractWithSystem : false;
    }

    @Override
    protected boolean hasX11Forward() {
        return forwardX11 != null && forwardX11;
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        var pp = identity.unwrap().getPassword();
        // A missing password falls back to a no-secret strategy instead of returning null.
        return pp != null ? pp : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        return gateway;
    }

    public HostAddress getHostAddress() {
        var host = getState().getAddress();
        // Before any refresh has stored an address, this yields an empty address instead of null.
        return host != null ? host : HostAddress.empty();
    }

    public UsernameStrategy getUser() {
        return identity.unwrap().getUsername();
    }

    public int getPort() {
        // An unset port defaults to the standard SSH port, e.g. null gives 22.
        return port != null ? port : 22;
    }

    @Override
    public CommandBuilder buildBaseCommand() {
        refreshState(true);
        // The resulting arguments are, for example, -p 22 followed by the quoted user@host.
        return CommandBuilder.of().add("-p", "" + getEffectivePort())
                .addQuoted(getUser().retrieveUsername() + "@" + getEffectiveHostName());
    }

    public boolean isJumpServer() {
        return jumpServer != null && jumpServer;
    }

    @Override
    public SshIdentityStrategy getIdentityStrategy() {
        var id = identity.unwrap().getSshIdentity();
        // A missing key falls back to a strategy that offers no SSH identity.
        return id != null ? id : new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        return false;
    }

    @Override
    public SshConfig getAdditionalOptions() {
        // The options are reparsed on every call. The result is null when none are set, so
        // toConfigHost skips the merge.
        return additionalOptions != null ? SshConfig.parse(additionalOptions) : null;
    }
}
