/*
 * Models one SSH connection as a value with final fields, serialized under the type name "ssh" and
 * built through a Lombok builder. Boxed fields may be null, so the accessors supply fallbacks:
 * port 22, flags false, no password, no SSH identity. checkComplete validates every field before
 * use, and toConfigHost turns the fields into a single ssh_config host entry. The free-text
 * additional options are kept raw and parsed each time they are needed. withAddress returns a
 * modified copy rather than changing this instance.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.ArrayList;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("ssh")
@Getter
@Jacksonized
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class SshStore extends SshBaseStore<ShellStoreState> implements HostAddressSwitchStore {

    /**
     * The gateway the connection is routed through; getGateway returns it unchanged and
     * checkComplete requires it to be a NetworkTunnelStore.
     */
    private final DataStoreEntryRef<NetworkTunnelStore> proxy;

    private final HostAddress host;

    /**
     * Boxed so a missing value can stay null; getPort then falls back to 22.
     */
    private final Integer port;

    private final IdentityValue identity;

    private final Boolean dontInteractWithSystem;

    private final Boolean forwardX11;

    private final Boolean jumpServer;

    /**
     * Raw text in ssh_config option syntax, one option per line; there is no cached parsed form.
     */
    private final String additionalOptions;

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    /**
     * The null checks run before the calls on identity and proxy that dereference them, and the
     * parse of the raw options text rejects malformed text here rather than at connect time.
     */
    @Override
    public void checkComplete() {
        Validators.nonNull(proxy);
        Validators.isType(proxy, NetworkTunnelStore.class);
        Validators.nonNull(host);
        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        proxy.checkComplete();
        // Parsing validates the additional options
        SshConfig.parse(additionalOptions);
        checkValidGatewayChain();
    }

    public boolean isPerUser() {
        return identity.isPerUser();
    }

    /**
     * HostName, Port and User are added first, then the entries of the first host entry parsed
     * from the additional options are appended, so a "Port" line in that text produces a second
     * Port entry after the field's.
     */
    @Override
    public SshConfig toConfigHost() {
        var configEntries = new ArrayList<KeyValue>();
        configEntries.add(new KeyValue("HostName", host.get()));
        configEntries.add(new KeyValue("Port", String.valueOf(port)));
        configEntries.add(new KeyValue("User", getUser().retrieveUsername()));
        var addOptions = getAdditionalOptions();
        if (addOptions != null) {
            configEntries.addAll(addOptions.getConfigEntries().getFirst().getConfig());
        }
        return new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), configEntries));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        // A null flag counts as false.
        return dontInteractWithSystem != null ? dontInteractWithSystem : false;
    }

    @Override
    protected boolean hasX11Forward() {
        return forwardX11 != null && forwardX11 ? true : false;
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // When the identity has no password, a SecretNoneStrategy stands in so callers never
        // receive null.
        var r = identity.unwrap().getPassword();
        return r != null ? r : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        return proxy;
    }

    @Override
    public HostAddress getHostAddress() {
        return host;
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
        return CommandBuilder.of().add("-p", "" + getEffectivePort()).addQuoted(getUser().retrieveUsername() + "@" + getEffectiveHostName());
    }

    @Override
    public boolean isJumpServer() {
        return jumpServer != null && jumpServer ? true : false;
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

    /**
     * Returns null when no text is set, which toConfigHost treats as no extra entries; otherwise
     * the text is parsed again on every call.
     */
    @Override
    protected SshConfig getAdditionalOptions() {
        if (additionalOptions != null) {
            return SshConfig.parse(additionalOptions);
        }

        return null;
    }

    /**
     * toBuilder copies every field and only the host is replaced, so this store is left unchanged;
     * the Optional is never empty.
     */
    public Optional<HostAddressSwitchStore> withAddress(String newAddress) {
        return Optional.of(
                toBuilder().host(getHost().withValue(newAddress)).build());
    }
}
