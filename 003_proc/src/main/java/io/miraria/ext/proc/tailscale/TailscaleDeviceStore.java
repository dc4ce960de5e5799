/*
 * Models one device of a Tailscale tailnet as a shell host that is reached over plain ssh on port
 * 22 from the local machine. To open a shell, the code first checks the parent tailnet's license.
 * It then checks the login through a client run in the local shell and refreshes the tailnet
 * state. Next it merges the device's peer state into the stored state, and it refuses to connect
 * unless the device is listed, online and has Tailscale SSH enabled. One ssh configuration builder
 * serves both interactive shells and port-forwarding tunnel sessions.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.InitializableProcessControl;
import io.miraria.ext.proc.ssh.SshShellControlConfig;
import io.miraria.ext.proc.ssh.SshProcessControl;
import io.miraria.ext.proc.tunnel.GatewayTunnelSession;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelStore;
import io.miraria.ext.proc.tunnel.TunnelHostStore;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("tailscaleDevice")
@SuperBuilder(toBuilder = true)
@Value
@Jacksonized
public class TailscaleDeviceStore
        implements FixedChildStore,
                NameableStore,
                NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                StatefulDataStore<TailscaleDeviceStore.TailscaleDeviceStoreState>,
                HostAddressSwitchStore,
                TunnelHostStore {

    /**
     * Must reference a TailscaleTailnetStore, which checkComplete enforces. The shell function and
     * the provider cast its store without any further check.
     */
    DataStoreEntryRef<TailscaleTailnetStore> tailnet;

    /**
     * Device identifier within the tailnet. Its hash becomes the fixed child id, so refreshed
     * records with the same id match this entry.
     */
    String id;

    /**
     * The first available value serves as the display name. The value from get() is the ssh target
     * and the displayed host.
     */
    HostAddress hostName;

    /**
     * Supplies the ssh username and an optional password. It can be null, in which case the
     * provider's launch opens the edit dialog instead of connecting.
     */
    IdentityValue identity;

    @Override
    public void checkComplete() {
        // The tailnet reference is checked for null before the type check and the recursive
        // completeness check run on it. Likewise, identity must be non-null and have a user,
        // because buildShellControlConfig reads its username unconditionally.
        Validators.nonNull(tailnet);
        Validators.isType(tailnet, TailscaleTailnetStore.class);
        tailnet.checkComplete();
        Validators.nonNull(id);
        Validators.nonNull(hostName);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
    }

    @Override
    public ShellControlFunction shellFunction() {
        var store = this;
        // The parent store is local because ssh and the Tailscale client both run on the local
        // machine, not inside the given control.
        return new ShellControlParentStoreFunction() {
            @Override
            public ShellControl control(ShellControl sc) {
                ((TailscaleTailnetStore) store.getTailnet().getStore()).checkLicenseOrThrow();

                var c = new TailscaleClient(LocalShell.getShell());
                // Login is checked against the tailnet's configured account; without a login, peer
                // lookup could not find this device.
                if (!c.isLoggedIn(((TailscaleTailnetStore) store.getTailnet().getStore()).getAccount())) {
                    throw ErrorEventFactory.expected(new IllegalStateException("Tailscale login is needed"));
                }

                ((TailscaleTailnetStore) store.getTailnet().getStore()).updateActiveState();

                // Looks this device up among the tailnet's peers. An empty result means the
                // tailnet no longer lists it.
                var state = c.findPeerState(store);
                if (state.isEmpty()) {
                    throw ErrorEventFactory.expected(
                            new IllegalStateException("Tailscale device has been removed from the tailnet."));
                }

                // The fetched peer state is merged into the stored state before the checks below
                // read it, so they see current values.
                store.setState(store.getState().mergeCopy(state.get()));

                // Boolean.TRUE.equals treats a null (unknown) online flag the same as offline.
                if (!Boolean.TRUE.equals(store.getState().getOnline())) {
                    throw ErrorEventFactory.expected(new IllegalStateException(
                            "Tailscale device is not online. The device needs to be running and added to the tailnet."));
                }

                // A null ssh flag also fails. The error event is preconfigured as expected, with a
                // help link, before the plain exception is thrown.
                if (!Boolean.TRUE.equals(store.getState().getSsh())) {
                    var ex = new IllegalStateException(
                            "Tailscale SSH is not enabled for this device. The device needs to be added to the"
                                    + " tailnet with \"tailscale up --ssh\".");
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                            .expected()
                            .link("https://tailscale.com/kb/1193/tailscale-ssh"));
                    throw ex;
                }

                // Once the ssh session initializes, the state is marked online with ssh enabled,
                // since a working connection shows both.
                var control = SshProcessControl.create(sc, store.buildShellControlConfig());
                ((InitializableProcessControl) control).onInit(shellControl -> {
                    store.setState(store.getState().toBuilder()
                            .online(true)
                            .ssh(true)
                            .build());
                });
                return control;
            }

            @Override
            public ShellStore getParentStore() {
                return new LocalStore();
            }
        };
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash wraps id in a one-element array, so the result is 31 + id.hashCode(). A
        // null id gives 31.
        return OptionalInt.of(Objects.hash(id));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newRaw) {
        // Used when a refresh produces a record with the same fixed id. It takes the newer host
        // address and keeps this entry's identity unless that identity is null. The tailnet and id
        // come from this entry.
        var newer = (TailscaleDeviceStore) newRaw;
        return toBuilder()
                .hostName(newer.hostName)
                .identity(identity != null ? identity : newer.identity)
                .build();
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // Tunnels and shells start locally, so the network parent is the local entry.
        return DataStorage.get().local().ref();
    }

    @Override
    public String getTunnelHostName() {
        return getName();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String targetHost) {
        // Forwards localPort on this machine to targetHost:remotePort through ssh to the device.
        return createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(localPort)
                .remotePort(remotePort)
                .remoteAddress(targetHost)
                .build());
    }

    /**
     * Requires a non-null identity with a username. A null password falls back to
     * SecretNoneStrategy, and no key identity is used. The secret id is resolved lazily from this
     * store's own entry when it is needed.
     */
    private SshShellControlConfig buildShellControlConfig() {
        return SshShellControlConfig.builder()
                .baseExecutable("ssh")
                .baseCommand((s, fSessionInit) -> CommandBuilder.of()
                        .add("-p", "22")
                        .addQuoted(
                                this.identity.unwrap().getUsername().retrieveUsername() + "@"
                                        + hostName.get()))
                .displayHostName(hostName.get())
                .password(
                        identity.unwrap().getPassword() != null
                                ? identity.unwrap().getPassword()
                                : new SecretNoneStrategy())
                .identity(new NoIdentityStrategy())
                .checkLocalhostKey(false)
                .forwardX11(false)
                .noInteraction(false)
                .additionalOptions(null)
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .build();
    }

    @Override
    public String getName() {
        // Uses the first available host address as the entry name, which also serves as the tunnel
        // host name.
        return hostName.getAvailable().getFirst();
    }

    @Override
    public GatewayTunnelSession createTunnelSession(SshTunnelStore arguments) {
        // The supplier builds a fresh local process control and ssh config with the tunnel
        // arguments each time GatewayTunnelSession calls it.
        return GatewayTunnelSession.create(arguments, () -> {
            var config = buildShellControlConfig().toBuilder()
                    .tunnelArguments(arguments.toTunnelArguments())
                    .build();
            return SshProcessControl.create(
                    ProcessControlProvider.get().createLocalProcessControl(true), config);
        });
    }

    @Override
    public HostAddress getHostAddress() {
        return hostName;
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String newAddress) {
        // Returns a copy with only the host address replaced; tailnet, id and identity are kept.
        return Optional.ofNullable(toBuilder().hostName(hostName.withValue(newAddress)).build());
    }

    @Jacksonized
    @Getter
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    public static class TailscaleDeviceStoreState extends ShellStoreState {

        /**
         * Null means unknown. All readers compare with Boolean.TRUE, so null counts as false.
         */
        private final Boolean ssh;

        private final Boolean online;

        private final Boolean exitNode;

        @Override
        public TailscaleDeviceStoreState mergeCopy(DataStoreState newer) {
            var n = (TailscaleDeviceStoreState) newer;
            var b = this.toBuilder();
            mergeBuilder(n, b);
            return b.build();
        }

        /**
         * mergeCopy passes the newer state as old. Each flag is resolved through useNewer between
         * this state's value and that state's value.
         */
        protected void mergeBuilder(TailscaleDeviceStoreState old, TailscaleDeviceStoreStateBuilder<?, ?> b) {
            super.mergeBuilder(old, b);
            b.online(useNewer(online, old.online));
            b.exitNode(useNewer(exitNode, old.exitNode));
            b.ssh(useNewer(ssh, old.ssh));
        }
    }
}
