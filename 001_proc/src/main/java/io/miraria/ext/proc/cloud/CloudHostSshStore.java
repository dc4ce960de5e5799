/*
 * Base for SSH-reachable cloud hosts whose address lives in refreshable state rather than in
 * configuration. Subclasses supply the parent cloud store, the state refresh and the shell
 * adaptation. This class validates the configuration, derives credentials from the identity, and
 * builds the ssh command and the config-host entry. State is refreshed before a direct command is
 * built, or before the gateway tunnel is started when a tunnel session is used, so the host
 * address is current on either path.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.cred.NoIdentityStrategy;
import io.miraria.app.cred.SshIdentityStrategy;
import io.miraria.app.cred.UsernameStrategy;
import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ssh.ShellBackedStore;
import io.miraria.ext.proc.ssh.SshOptions;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;

import java.util.ArrayList;
import java.util.List;

@Getter
@FieldDefaults(makeFinal = true, level = AccessLevel.PROTECTED)
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class CloudHostSshStore<T extends CloudParentStore, S extends CloudHostState>
        extends ShellBackedStore<S> implements CloudSshStore<T, S> {

    /**
     * Parent cloud store entry, listed first among the dependencies.
     */
    DataStoreEntryRef<T> parent;

    /**
     * Optional tunnel gateway, used only when the subclass supports gateways.
     */
    DataStoreEntryRef<NetworkTunnelStore> gateway;
    /**
     * These Boolean wrappers may be null; the accessors below treat null as false.
     */
    Boolean useGatewayWithProxyJump;
    /**
     * May be null: getPort then falls back to 22, while for example 2222 stays 2222.
     */
    Integer port;
    IdentityValue identity;
    Boolean dontInteractWithSystem;
    Boolean forwardX11;

    @Override
    public Class<S> getStateClass() {
        // The double cast converts the fixed CloudHostState class to the generic S, so every
        // subclass reports the base state class.
        return (Class<S>) (Class<?>) CloudHostState.class;
    }

    String additionalOptions;

    public abstract CloudHostSshStoreBuilder<?, ?, ?, ?> toBuilder();

    @Override
    protected boolean hasTunnels() {
        return false;
    }

    public List<DataStoreEntryRef<?>> getDependencies() {
        // Identity dependencies are included only when an identity is set; null parts are passed
        // on as they are.
        return DataStoreDependencies.of(parent, gateway, identity != null ? identity.getDependencies() : null);
    }

    public abstract boolean supportsGateway();

    @Override
    public boolean useGatewayWithProxyJump() {
        if (useGatewayWithProxyJump == null || !useGatewayWithProxyJump) {
            return false;
        }
        return true;
    }

    protected abstract void refreshState(boolean inPlace);

    @Override
    public void checkComplete() {
        // The gateway is optional, but when present it must be a tunnel store and must be complete
        // itself.
        if (gateway != null) {
            Validators.isType(gateway, NetworkTunnelStore.class);
            gateway.checkComplete();
        }

        // Port and identity are required here, even though getPort has a default for a null port.
        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        var opt = SshOptions.parse(additionalOptions);
        // Options holding more than one host entry are rejected, because toConfigHost merges the
        // options into a single host entry.
        if (opt.getHostEntries().size() > 1) {
            throw new ValidationException("Additional option config contains multiple host entries");
        }
        checkValidGatewayChain();
    }

    public boolean isPerUser() {
        if (identity != null && identity.isPerUser()) {
            return true;
        }
        return false;
    }

    @Override
    public SshOptions toConfigHost() {
        var entryItems = new ArrayList<KeyValue>();
        // Builds one config-host entry from the state address, the port and the identity username,
        // then appends any parsed additional options after these three keys.
        entryItems.add(new KeyValue("HostName", getHostAddress().get()));
        entryItems.add(new KeyValue("Port", String.valueOf(port)));
        entryItems.add(new KeyValue("User", getUser().retrieveUsername()));

        var ad = getAdditionalOptions();
        if (ad != null) {
            entryItems.addAll(ad.getEntry().getOptions());
        }

        return new SshOptions(new SshOptions.SshConfigHostEntry(distinctConfigHostName(), entryItems));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        if (dontInteractWithSystem != null) {
            return dontInteractWithSystem;
        }
        return false;
    }

    @Override
    protected boolean hasX11Forward() {
        if (forwardX11 == null || !forwardX11) {
            return false;
        }
        return true;
    }

    @Override
    public ShellControlFunction shellFunction() {
        var base = super.shellFunction();
        return new ShellControlFunction() {
            // Captures the outer store so the returned function can adapt each control it opens.
            private CloudHostSshStore<?, ?> store = CloudHostSshStore.this;

            @Override
            public ShellControl control() {
                var control = base.control();
                // Each call gets a fresh base control and lets the subclass adapt it before
                // returning it.
                store.adaptShellControl(control);
                return control;
            }
        };
    }

    protected abstract void adaptShellControl(ShellControl shellControl);

    @Override
    public SecretRetrievalStrategy getPassword() {
        // With no identity, or an identity without a password, a none strategy is returned instead
        // of null.
        return identity == null
                ? new SecretNoneStrategy()
                : identity.unwrap().getPassword() != null
                        ? identity.unwrap().getPassword()
                        : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        if (supportsGateway()) {
            return gateway;
        } else {
            // When gateways are unsupported, the local machine entry serves as the gateway and any
            // configured gateway is ignored.
            return DataStorage.get().local().ref();
        }
    }

    public void refreshHostAddressOrThrow() {
        refreshState(true);
    }

    @Override
    public UsernameStrategy getUser() {
        return identity.unwrap().getUsername();
    }

    @Override
    public int getPort() {
        return port != null ? port : 22;
    }

    @Override
    public CommandBuilder buildBaseCommand() {
        // With a gateway tunnel session the refresh happens in startGatewayTunnelIfNeeded, so it
        // is skipped here; otherwise the state is refreshed so the effective host name is current.
        if (!usesGatewayTunnelSession()) {
            refreshState(true);
        }

        // Produces arguments such as -p 22 followed by a quoted user@host built from the effective
        // port and host name.
        return CommandBuilder.of()
                .add("-p", "" + getEffectivePort())
                .addQuoted(getUser().retrieveUsername() + "@" + getEffectiveHostName());
    }

    @Override
    public HostAddress getHostAddress() {
        // A store without its own entry reads the address from the state of the stored entry for
        // this store, when one exists.
        if (!hasSelfEntry()) {
            var entry = DataStorage.get().getStoreEntryIfPresent(this, false);
            if (entry.isPresent()) {
                var state = ((CloudHostSshStore<?, ?>) entry.get().getStore()).getState();
                var storedAddr = state.getAddress();
                // A missing address yields an empty host address rather than null, in both
                // lookups.
                return storedAddr != null ? storedAddr : HostAddress.empty();
            }
        }

        var addr = getState().getAddress();
        return addr != null ? addr : HostAddress.empty();
    }

    @Override
    public SshIdentityStrategy getIdentityStrategy() {
        return identity.unwrap().getSshIdentity() != null
                ? identity.unwrap().getSshIdentity()
                : new NoIdentityStrategy();
    }

    @Override
    public SshOptions getAdditionalOptions() {
        // The options text is parsed again on each call; the result is null when no text is set,
        // which toConfigHost checks.
        return additionalOptions != null ? SshOptions.parse(additionalOptions) : null;
    }

    @Override
    public void startGatewayTunnelIfNeeded() {
        if (usesGatewayTunnelSession()) {
            // Refresh the state so that the host address is current
            refreshState(true);
        }

        // The refresh above must come before the superclass starts the tunnel, so the tunnel
        // targets the current address.
        super.startGatewayTunnelIfNeeded();
    }
}
