/*
 * Holds an SSH connection whose settings come from a block of SSH config text stored verbatim,
 * plus a gateway, an identity and two optional flags. Most getters re-parse that text on each call
 * and read the first parsed entry for host name, port, user, forwarding and identity file
 * settings. Where the text doesn't say, they fall back to the identity or to fixed defaults.
 * toConfigHost turns the text into the config that the base class uses to build the ssh command,
 * and checkComplete validates all fields including that the text parses.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@JsonTypeName("sshConfigString")
public final class SshConnectionStore extends SshBaseStore<ShellStoreState> implements SelfReferentialStore {

    private final DataStoreEntryRef<NetworkTunnelStore> gateway;
    private final String content;
    private final IdentityValue identity;
    private final Boolean dontInteractWithSystem;
    private final Boolean jumpServer;

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public SshConfig toConfigHost() {
        // The parsed config is copied before the Port and HostName options are replaced, so the
        // overrides never touch the stored content.
        var conf = getConfig().copy();
        var confOptions = conf.getGlobalEntry().getConfig();
        // If the text has host entries, the first one is changed. Otherwise the global entry is
        // changed, which is the same entry whose options feed the single host entry built at the
        // end.
        var entry = conf.getConfigEntries().size() > 1 ? conf.getConfigEntries().getFirst() : conf.getGlobalEntry();
        // While a gateway tunnel is active, Port and HostName are replaced by the effective
        // values, so ssh connects through the tunnel endpoint instead of the address in the text.
        if (isGatewayTunnelSessionActive()) {
            var options = entry.getConfig();
            options.removeIf(keyValue -> keyValue.getKey().equals("Port"));
            options.add(new KeyValue("Port", getEffectivePort() + ""));
            options.removeIf(keyValue -> keyValue.getKey().equals("HostName"));
            options.add(new KeyValue("HostName", getEffectiveHostName()));
        }

        if (conf.getConfigEntries().size() > 1) {
            return conf;
        }

        // Text with only global options is wrapped into one host entry under a generated distinct
        // name, so the command built from getConfigEntryName has a host to refer to.
        var name = distinctConfigHostName();
        var l = new SshConfig.HostEntry(name, confOptions);
        return new SshConfig(l);
    }

    @Override
    protected boolean dontInteractWithSystem() {
        // A missing flag counts as false.
        return dontInteractWithSystem != null ? dontInteractWithSystem : false;
    }

    @Override
    protected boolean hasX11Forward() {
        return getHostEntry().getBoolean("ForwardX11") || getHostEntry().getBoolean("ForwardX11Trusted");
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // The password comes from the identity, and SecretNoneStrategy stands in when the identity
        // has none.
        var label = getIdentity().unwrap().getPassword();
        return label != null ? label : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        return gateway;
    }

    @Override
    public HostAddress getHostAddress() {
        // "Hostname" is looked up first, then "HostName", and "localhost" is used when neither is
        // present.
        var address = getHostEntry().getValueOr("Hostname", getHostEntry().getValueOr("HostName", "localhost"));
        return HostAddress.of(address);
    }

    @Override
    public UsernameStrategy getUser() {
        // A User option in the config text takes precedence over the identity's username. Without
        // an identity and without User, no user is used.
        var m = getHostEntry().getValueOr("User", null);
        if (m != null) {
            return new UsernameStrategy.Fixed(m);
        } else {
            return identity != null ? identity.unwrap().getUsername() : new UsernameStrategy.None();
        }
    }

    @Override
    public int getPort() {
        // A missing or unparsable Port falls back to 22. For example, "Port 2222" gives 2222,
        // while "Port abc" throws NumberFormatException and gives 22.
        var portString = getHostEntry().getValueOr("Port", "22");
        int p = 22;
        try {
            p = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            p = 22;
        }
        return p;
    }

    @Override
    protected CommandBuilder buildBaseCommand() {
        // The command names the config entry rather than the address. For example, a user admin
        // and an entry named web produce the single quoted argument admin@web, and without a user
        // only the entry name is passed.
        var config = getConfigEntryName();
        var name = (getUser().hasUser()
                        ? getUser().retrieveUsername() + "@"
                        : "")
                + config;
        return CommandBuilder.of().addQuoted(name);
    }

    @Override
    public boolean isJumpServer() {
        // Null means not a jump server.
        return jumpServer != null && jumpServer;
    }

    @Override
    protected Optional<SshConfig> buildBaseConfig() {
        return Optional.of(toConfigHost());
    }

    @Override
    protected SshIdentityStrategy getIdentityStrategy() {
        // An identity given in the config text wins over the selected identity value, and
        // NoIdentityStrategy is the last resort.
        var file = SshConfig.getIdentityStrategy(getHostEntry());
        if (file.isPresent()) {
            return file.get();
        }

        var s = identity.unwrap().getSshIdentity();
        if (s != null) {
            return s;
        }

        return new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        // Any forwarding directive in the first entry marks the connection as having tunnels.
        return getHostEntry().hasKey("LocalForward")
                || getHostEntry().hasKey("RemoteForward")
                || getHostEntry().hasKey("DynamicForward");
    }

    /**
     * Delegates to the identity, so it assumes identity is set, which checkComplete enforces.
     */
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    /**
     * Content is re-parsed on each call. A parse failure is reported through the error handler and
     * replaced by a config with no entries.
     */
    private SshConfig getConfig() {
        try {
            return SshConfig.parse(content);
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
            return new SshConfig(List.of(), List.of());
        }
    }

    private SshConfig.HostEntry getHostEntry() {
        return getConfig().getConfigEntries().getFirst();
    }

    /**
     * Returns the first host entry's name when the text defines hosts, and otherwise the generated
     * name that toConfigHost gives the wrapped global options, so the two stay consistent.
     */
    public String getConfigEntryName() {
        var config = getConfig();
        if (config.getConfigEntries().size() > 1) {
            return getConfig().getConfigEntries().getFirst().getName();
        }

        return distinctConfigHostName();
    }

    @Override
    public void checkComplete() {
        // Checks run in order: gateway, identity with its password and SSH identity, then content.
        // Parsing content here surfaces syntax errors at validation time, and the gateway chain is
        // checked last.
        Validators.nonNull(gateway);
        Validators.isType(gateway, NetworkTunnelStore.class);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        Validators.nonNull(content);
        SshConfig.parse(content);
        checkValidGatewayChain();
    }

    @Override
    public String toString() {
        // Lists every field, printing content in full.
        return "SshConfigStringStore(super=" + super.toString() + ", gateway=" + getGateway() + ", content="
                + getContent() + ", identity=" + getIdentity() + ", dontInteractWithSystem="
                + getDontInteractWithSystem() + ", jumpServer=" + getJumpServer() + ")";
    }

    /**
     * Lombok fills in this builder. Declaring it with these type parameters ties it to
     * SshBaseStore's builder, so the inherited builder methods return this builder type.
     */
    public abstract static class SshConnectionStoreBuilder<
                    C extends SshConnectionStore, B extends SshConnectionStoreBuilder<C, B>>
            extends SshBaseStore.SshBaseStoreBuilder<ShellStoreState, C, B> {

    }
}
