/*
 * Represents one Host block from an ssh config file as a connectable shell store that belongs to
 * the entry of that config file. Whether the config file sits on this machine, as isLocal decides,
 * gates forwarding, proxy-jump gateways and the config-host options. Otherwise the base shell is
 * the parent host's shell, so ssh runs there. The ssh command is an optional config-file argument
 * plus the host alias, and user, port and address are read from the host entry before falling back
 * to the identity. merge combines a freshly read host entry with the identity and flags already
 * set on this store.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.cred.NoIdentityStrategy;
import io.miraria.app.cred.SshIdentityStrategy;
import io.miraria.app.cred.UsernameStrategy;
import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("sshConfigHost")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class SshConfigFileHostStore extends ShellBackedStore<ShellStoreState> implements FixedChildStore, InternalCacheDataStore {

    /**
     * Reference to the config file entry; its store is cast to SshConfigFileStore throughout, a
     * type that checkComplete verifies with isType.
     */
    private final DataStoreEntryRef<SshConfigFileStore> config;
    /**
     * Parsed Host block whose host name is both the alias handed to ssh and the sole input of
     * getFixedId.
     */
    private final SshOptions.SshConfigHostEntry hostEntry;
    private final IdentityValue identity;
    /**
     * Boxed so that null means unset, which lets dontInteractWithSystem() default to false and
     * lets merge take the other store's value.
     */
    private final Boolean dontInteractWithSystem;
    /**
     * Null means the choice is derived from the ForwardX11 options of the host entry.
     */
    private final Boolean forwardX11;

    @Override
    public boolean isLocalClient() {
        // A config store without a host was read on this machine, so the client counts as local.
        var host = ((SshConfigFileStore) config.getStore()).getHost();
        return host == null || host.getStore() instanceof LocalStore;
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public boolean isPerUser() {
        if (identity != null && identity.isPerUser()) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean dontInteractWithSystem() {
        if (dontInteractWithSystem != null) {
            return dontInteractWithSystem;
        }

        return false;
    }

    @Override
    protected boolean hasTunnels() {
        // Forwarding lines only count when the config file is local; a LocalForward entry yields
        // true locally but false under a remote host.
        if (!isLocal()) {
            return false;
        }

        if (hostEntry == null) {
            return false;
        }

        return hostEntry.hasForwarding("LocalForward") || hostEntry.hasForwarding("RemoteForward") || hostEntry.hasForwarding("DynamicForward");
    }

    @Override
    protected boolean hasX11Forward() {
        if (!isLocal()) {
            return false;
        }

        // An explicit flag overrides the config options, but only once the local check has passed.
        if (forwardX11 != null) {
            return forwardX11;
        }

        if (hostEntry == null) {
            return false;
        }

        return hostEntry.hasOption("ForwardX11") || hostEntry.hasOption("ForwardX11Trusted");
    }

    @Override
    public void checkComplete() {
        // Identity is checked for password and ssh key parts but, unlike merge, not for a user.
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
        // Only the alias is hashed, so a re-read entry with the same Host name gets the same id
        // even if its other options changed.
        return OptionalInt.of(Objects.hash(hostEntry.getHost()));
    }

    @Override
    public FixedChildStore merge(FixedChildStore o) {
        var other = (SshConfigFileHostStore) o.asNeeded();

        // Only keep our own identity if it is set and fully usable
        var identityComplete = identity != null && !IdentityValue.none().equals(identity);
        if (identityComplete) {
            try {
                identity.checkComplete();
                identity.checkCompleteUser();
                identity.checkCompletePassword();
                identity.checkCompleteSshIdentity();
            } catch (Exception e) {
                identityComplete = false;
            }
        }

        // The config reference and the flags stay this store's when set, while the host entry
        // always comes from the other store.
        return SshConfigFileHostStore.builder()
                .config(config)
                .hostEntry(other.hostEntry)
                .identity(identityComplete ? identity : other.identity)
                .dontInteractWithSystem(dontInteractWithSystem != null ? dontInteractWithSystem : other.dontInteractWithSystem)
                .forwardX11(forwardX11 != null ? forwardX11 : other.forwardX11)
                .build();
    }

    @Override
    public boolean isLocal() {
        // No config, a config without a host, or a host equal to the local entry all count as
        // local.
        return getConfig() == null
                        || ((SshConfigFileStore) getConfig().getStore()).getHost() == null
                        || DataStorage.get().local().equals(((SshConfigFileStore) getConfig().getStore()).getHost().get());
    }

    @Override
    public SshOptions toConfigHost() {
        if (!isLocal()) {
            return null;
        }

        // Carries only the host alias with an empty option list.
        var config = new SshOptions(new SshOptions.SshConfigHostEntry(hostEntry.getHost(), List.of()));
        return config;
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // Falls back to SecretNoneStrategy when there is no identity or it has no password.
        SecretRetrievalStrategy password = identity != null ? identity.unwrap().getPassword() : null;
        if (password != null) {
            return password;
        }

        return new SecretNoneStrategy();
    }

    @Override
    public HostAddress getHostAddress() {
        // Nested defaults: "Hostname" is tried first, then "HostName", then "localhost"; an entry
        // with only HostName example.org yields example.org.
        return HostAddress.of(hostEntry.getOption("Hostname", hostEntry.getOption("HostName", "localhost")));
    }

    @Override
    public UsernameStrategy getUser() {
        // A User line in the config file takes priority over the identity's username.
        var user = hostEntry.getOption("User", null);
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
        // A missing Port gives "22", and a non-numeric value such as "abc" also ends up as 22.
        var port = getHostEntry().getOption("Port", "22");
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return 22;
        }
    }

    @Override
    protected ShellControl createBaseShellControl() {
        if (!isLocal()) {
            var parent = (ShellStore) ((SshConfigFileStore) getConfig().getStore())
                    .getHost()
                    .getStore();
            return parent.shellFunction().control();
        }

        return super.createBaseShellControl();
    }

    @Override
    protected CommandBuilder buildBaseCommand() {
        var builder = CommandBuilder.of();

        // The config file only has to be passed explicitly if it is not one of the default locations
        builder.add(control -> {
            FilePath config = ((SshConfigFileStore) this.config.getStore()).getConfigFile() != null
                    ? ((SshConfigFileStore) this.config.getStore())
                            .getConfigFile()
                            .toAbsoluteFilePath(control)
                    : null;
            if (config != null && control.view().directoryExists(config)) {
                // A directory path gets "config" appended before it is compared with the system
                // and user defaults.
                config = config.join("config");
            }

            if (config != null
                    && !config.equals(SshOptions.getSystemConfigFile(control))
                    && !config.equals(SshOptions.getUserConfigFile(control))) {
                return CommandBuilder.of().add(SshOptions.toConfigArgument(control, config)).buildFull(control);
            }

            return null;
        });

        // The user is prefixed only when the entry has no User line and the identity has one; user
        // admin with alias web gives "admin@web".
        var prefix = !hostEntry.hasOption("User") && identity.unwrap().getUsername().hasUser()
                ? identity.unwrap().getUsername().retrieveUsername() + "@"
                : "";
        builder.addQuoted(prefix + hostEntry.getHost());
        return builder;
    }

    @Override
    protected SshIdentityStrategy getIdentityStrategy() {
        // An identity of its own that fails checkComplete is skipped quietly, falling back to what
        // findIdentityStrategy reads from the host entry.
        SshIdentityStrategy identitySelf = identity != null ? identity.unwrap().getSshIdentity() : null;
        if (identitySelf != null && !(identitySelf instanceof NoIdentityStrategy)) {
            try {
                identitySelf.checkComplete();
                return identitySelf;
            } catch (Exception ignored) {
            }
        }

        // Same locality test as isLocal, minus the null-config check, so config must be set here.
        var local = ((SshConfigFileStore) getConfig().getStore()).getHost() == null
                || DataStorage.get().local().equals(((SshConfigFileStore) getConfig().getStore()).getHost().get());
        var ssh = SshOptions.findIdentityStrategy(getHostEntry(), local);
        return ssh.orElse(new NoIdentityStrategy());
    }

    @Override
    public boolean useGatewayWithProxyJump() {
        if (!isLocal()) {
            return false;
        }

        return true;
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        // Remote configs and entries without ProxyJump use the local entry as the gateway.
        if (!isLocal()) {
            return DataStorage.get().local().ref();
        }

        var proxyName = hostEntry.getOption("ProxyJump", null);
        if (proxyName == null) {
            return DataStorage.get().local().ref();
        }

        // Looks among usable siblings of the same config entry for one whose alias equals the
        // ProxyJump value; ProxyJump bastion picks the sibling with Host bastion, and no match
        // falls back to local.
        var sameConfig = DataStorage.get().getStoreChildren(config.get()).stream()
                .filter(dataStoreEntry -> dataStoreEntry.getValidity().isUsable())
                .filter(dataStoreEntry -> {
                    var s = (SshConfigFileHostStore) dataStoreEntry.getStore().asNeeded();
                    return s.getHostEntry().getHost().equals(proxyName);
                })
                .findFirst();
        return sameConfig.orElse(DataStorage.get().local()).ref();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // The config entry plus the identity's own dependencies when an identity is set.
        return DataStoreDependencies.of(config, identity != null ? identity.getDependencies() : null);
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue value) {
        // A copy in which only the identity is replaced.
        return toBuilder().identity(value).build();
    }
}
