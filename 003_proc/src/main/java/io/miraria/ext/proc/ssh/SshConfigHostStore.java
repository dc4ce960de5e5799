/*
 * Models an SSH host defined by one Host block of a config file and linked to that file's store
 * entry. Connection details come from the block's options first. They then fall back to the
 * user-chosen identity or to defaults, such as port 22, host localhost and the local machine as
 * gateway. getFixedId and merge let a fresh listing of the file match existing children by host
 * name while keeping fields the user set. The ssh command targets the host alias and adds the
 * config file only when it is not a default location.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@EqualsAndHashCode(callSuper = true)
@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("sshConfigHost")
public class SshConfigHostStore extends SshBaseStore<ShellStoreState> implements FixedChildStore, InternalCacheDataStore {

    /**
     * Points at the owning config-file store; getGateway searches that entry's children for the
     * ProxyJump host.
     */
    DataStoreEntryRef<SshConfigFileStore> config;

    /**
     * The parsed block; its name is the alias handed to ssh and the basis of the fixed id.
     */
    SshConfig.HostEntry hostEntry;

    /**
     * Must be non-null for checkComplete; getPassword, buildBaseCommand and getIdentityStrategy
     * dereference it.
     */
    IdentityValue identity;

    /**
     * Null means unset: dontInteractWithSystem() reads it as false and merge fills it from the
     * newer listing.
     */
    Boolean dontInteractWithSystem;

    /**
     * hasX11Forward decides from the host block's options only, not from this field.
     */
    Boolean forwardX11;

    /**
     * Null counts as not a jump server in isJumpServer.
     */
    Boolean jumpServer;

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    public void checkComplete() {
        // Identity checks run first, then the config reference, which must point to an
        // SshConfigFileStore, then the host block, then the gateway chain.
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        Validators.nonNull(config);
        Validators.isType(config, SshConfigFileStore.class);
        config.checkComplete();
        Validators.nonNull(hostEntry);
        checkValidGatewayChain();
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash of one value is 31 + its hashCode, so the same alias always yields the same
        // id across reads of the file.
        return OptionalInt.of(Objects.hash(hostEntry.getName()));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        // The config reference comes from this store and the host block from the newer one. Each
        // nullable field keeps this store's value when set. For example, if dontInteractWithSystem
        // is null here and true in the newer store, the result is true.
        var n = (SshConfigHostStore) newer.asNeeded();
        return SshConfigHostStore.builder()
                .config(config)
                .hostEntry(n.hostEntry)
                .identity(identity != null ? identity : n.identity)
                .dontInteractWithSystem(dontInteractWithSystem != null ? dontInteractWithSystem : n.dontInteractWithSystem)
                .forwardX11(forwardX11 != null ? forwardX11 : n.forwardX11)
                .jumpServer(jumpServer != null ? jumpServer : n.jumpServer)
                .build();
    }

    @Override
    public SshConfig toConfigHost() {
        // The returned block holds only the alias, with no options.
        return new SshConfig(new SshConfig.HostEntry(hostEntry.getName(), List.of()));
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
        if (hostEntry == null) {
            return false;
        }

        // Either ForwardX11 or ForwardX11Trusted set to yes enables X11 forwarding.
        if (hostEntry.getBoolean("ForwardX11") || hostEntry.getBoolean("ForwardX11Trusted")) {
            return true;
        }
        return false;
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // Uses the identity's password and falls back to a none strategy when the identity has
        // none.
        var b = identity.unwrap().getPassword();
        if (b != null) {
            return b;
        }

        return new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        // Without a ProxyJump option the local machine is the gateway.
        var proxy = hostEntry.getValueOr("ProxyJump", null);
        if (proxy == null) {
            return DataStorage.get().local().ref();
        }

        // Only usable sibling entries are checked, and the whole ProxyJump value must equal a
        // sibling's alias; with no match the local entry is returned.
        var stored = DataStorage.get().getStoreChildren(config.get()).stream()
                .filter(dataStoreEntry -> dataStoreEntry.getValidity().isUsable())
                .filter(dataStoreEntry -> {
                    var c = (SshConfigHostStore) dataStoreEntry.getStore().asNeeded();
                    return c.getHostEntry().getName().equals(proxy);
                })
                .findFirst()
                .orElse(DataStorage.get().local());
        return stored.ref();
    }

    @Override
    public HostAddress getHostAddress() {
        // The "Hostname" option is checked before "HostName"; with neither set the address is
        // localhost.
        return HostAddress.of(hostEntry.getValueOr("Hostname", hostEntry.getValueOr("HostName", "localhost")));
    }

    @Override
    public UsernameStrategy getUser() {
        // A User option in the block wins over the identity's username, and with neither there is
        // no user.
        var user = hostEntry.getValueOr("User", null);
        if (user != null) {
            return new UsernameStrategy.Fixed(user);
        }

        if (identity != null) {
            return identity.unwrap().getUsername();
        }

        return new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        // A missing Port gives "22", and a value that does not parse, such as "abc", also gives
        // 22; parsed values are not range-checked.
        var p = getHostEntry().getValueOr("Port", "22");
        try {
            return Integer.parseInt(p);
        } catch (NumberFormatException e) {
            return 22;
        }
    }

    @Override
    protected CommandBuilder buildBaseCommand() {
        var builder = CommandBuilder.of();
        // The config file is only passed explicitly if it is not one of the default locations
        builder.add(control -> {
            // The path is resolved inside the callback, so it is computed against the shell that
            // runs the command.
            var configPath = ((SshConfigFileStore) config.getStore()).getConfigFile() != null ? ((SshConfigFileStore) config.getStore()).getConfigFile().toAbsoluteFilePath(control) : null;
            // A directory stands for the file named "config" in it, as when the file was listed.
            if (configPath != null && control.view().directoryExists(configPath)) {
                configPath = configPath.join("config");
            }
            // The default user and system config paths are left out, since ssh reads them itself.
            if (configPath != null && !configPath.equals(SshConfig.getUserConfigPath(control)) && !configPath.equals(SshConfig.getSystemConfigPath(control))) {
                return CommandBuilder.of().add(SshConfig.configFileArgs(control, configPath)).buildFull(control);
            }
            return null;
        });

        // The host alias, not the resolved host name, is passed to ssh so the config block
        // applies. The identity's username is prefixed as "user@alias" only when it has one and
        // the host block sets no User option.
        var user = hostEntry.getValueOr("User", null) == null && identity.unwrap().getUsername().hasUser() ? identity.unwrap().getUsername().retrieveUsername() + "@" : "";
        builder.addQuoted(user + hostEntry.getName());
        return builder;
    }

    @Override
    public boolean isJumpServer() {
        // Null counts as false.
        return jumpServer != null && jumpServer;
    }

    @Override
    protected SshIdentityStrategy getIdentityStrategy() {
        // An identity named in the host block takes precedence over the chosen identity's SSH key,
        // and a none strategy is the last resort.
        var id = SshConfig.getIdentityStrategy(getHostEntry());
        if (id.isPresent()) {
            return id.get();
        }

        var s = identity.unwrap().getSshIdentity();
        if (s != null) {
            return s;
        }

        return new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        if (hostEntry == null) {
            return false;
        }

        // Any of the three forwarding options counts as having tunnels.
        if (hostEntry.hasKey("LocalForward")
                || hostEntry.hasKey("RemoteForward")
                || hostEntry.hasKey("DynamicForward")) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "SshConfigFileHostStore(super=" + super.toString() + ", config=" + getConfig() + ", hostEntry="
                + getHostEntry() + ", identity=" + getIdentity() + ", dontInteractWithSystem="
                + getDontInteractWithSystem() + ", forwardX11=" + getForwardX11() + ", jumpServer=" + getJumpServer()
                + ")";
    }

    /**
     * Declared so the generated builder extends the base builder with ShellStoreState as the state
     * type.
     */
    public abstract static class SshConfigHostStoreBuilder<C extends SshConfigHostStore, B extends SshConfigHostStoreBuilder<C, B>>
            extends SshBaseStore.SshBaseStoreBuilder<ShellStoreState, C, B> {

    }
}
