/*
 * Describes an SSH connection as an immutable, JSON-serializable value holding the target host and
 * port, the identity, an optional tunnel gateway and raw extra ssh config text. checkComplete
 * validates these fields before use. toConfigHost and buildBaseCommand turn them into an ssh
 * config host entry or into command arguments. Nullable Boolean and Integer fields are read
 * through accessors that fall back to false or to port 22. withAddress and withIdentity return
 * changed copies built through toBuilder rather than modifying this object.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.cred.NoIdentityStrategy;
import io.miraria.app.cred.SshIdentityStrategy;
import io.miraria.app.cred.UsernameStrategy;
import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("ssh")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SshStore extends ShellBackedStore<ShellStoreState> implements HostAddressSwitchStore {

    /**
     * Optional; when it is set, checkComplete requires it to point to a NetworkTunnelStore and
     * checks that entry too.
     */
    DataStoreEntryRef<NetworkTunnelStore> gateway;

    Boolean useGatewayWithProxyJump;

    HostAddress host;

    Integer port;

    IdentityValue identity;

    Boolean dontInteractWithSystem;

    Boolean forwardX11;

    /**
     * Raw ssh config text that getAdditionalOptions parses on demand; checkComplete allows at most
     * one host entry in it.
     */
    String additionalOptions;

    public List<DataStoreEntryRef<?>> getDependencies() {
        // Combines the gateway entry with whatever the identity depends on; a null identity
        // contributes null instead of its dependency list.
        return DataStoreDependencies.of(gateway, identity != null ? identity.getDependencies() : null);
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public void checkComplete() {
        if (gateway != null) {
            Validators.isType(gateway, NetworkTunnelStore.class);
            gateway.checkComplete();
        }

        Validators.nonNull(host);
        Validators.nonNull(port);
        Validators.nonNull(identity);
        // Order matters here: identity was checked non-null just above, and getPassword and
        // getIdentityStrategy later unwrap it without their own null check.
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        var parsed = SshOptions.parse(additionalOptions);
        // toConfigHost merges the key values of just one host entry, so text with two Host blocks
        // is rejected here.
        if (parsed.getHostEntries().size() > 1) {
            throw new ValidationException("Additional option config contains multiple host entries");
        }

        // The gateway chain check runs only after the local fields have passed validation.
        this.checkValidGatewayChain();
    }

    public boolean isPerUser() {
        return identity != null && identity.isPerUser();
    }

    @Override
    public SshOptions toConfigHost() {
        var keyValues = new ArrayList<KeyValue>();
        // HostName, Port and User are added first, and any extra options from the user are
        // appended after them in the same entry.
        keyValues.add(new KeyValue("HostName", host.get()));
        keyValues.add(new KeyValue("Port", String.valueOf(port)));
        keyValues.add(new KeyValue("User", getUser().retrieveUsername()));
        var addOptions = getAdditionalOptions();
        if (addOptions != null) {
            keyValues.addAll(addOptions.getHostEntry().getKeyValues());
        }
        return new SshOptions(new SshOptions.SshConfigHostEntry(distinctConfigHostName(), keyValues));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        return dontInteractWithSystem != null ? dontInteractWithSystem : false;
    }

    @Override
    protected boolean hasX11Forward() {
        return forwardX11 != null && forwardX11;
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        var pass = identity.unwrap().getPassword();
        return pass != null ? pass : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        return gateway;
    }

    @Override
    public boolean useGatewayWithProxyJump() {
        return useGatewayWithProxyJump != null && useGatewayWithProxyJump;
    }

    @Override
    public HostAddress getHostAddress() {
        return host;
    }

    @Override
    public UsernameStrategy getUser() {
        return identity != null ? identity.unwrap().getUsername() : new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        // Uses the standard SSH port 22 when the field is null.
        return port != null ? port : 22;
    }

    @Override
    public CommandBuilder buildBaseCommand() {
        return CommandBuilder.of()
                .add("-p", "" + getEffectivePort())
                .addQuoted(getUser().retrieveUsername() + "@" + getEffectiveHostName());
    }

    @Override
    public SshIdentityStrategy getIdentityStrategy() {
        var i = identity.unwrap().getSshIdentity();
        return i != null ? i : new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        return false;
    }

    @Override
    protected SshOptions getAdditionalOptions() {
        // Parses the text again on every call; returns null when no extra options are set, and
        // toConfigHost checks for that case.
        return additionalOptions != null ? SshOptions.parse(additionalOptions) : null;
    }

    public Optional<HostAddressSwitchStore> withAddress(String address) {
        // Keeps every other field and replaces only the host address value, so a store for one
        // address can be copied for another address.
        return Optional.of(toBuilder().host(getHost().withValue(address)).build());
    }

    public IdentitySwitchStore withIdentity(IdentityValue i) {
        return toBuilder().identity(i).build();
    }
}
