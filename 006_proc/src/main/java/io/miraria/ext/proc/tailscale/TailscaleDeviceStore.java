/*
 * Models one device in a tailnet as a store that gives shells and port tunnels over SSH on port
 * 22, run from the local machine. Opening a shell checks the tailnet's license and login,
 * refreshes the tailnet, fetches the device's current state and merges it into State. It then
 * refuses to connect unless that state reports the device online with SSH enabled. The shell path
 * and the tunnel path both take their SSH settings from buildShellControlConfig, so user, host and
 * password handling match. The fixed id and merge let a refreshed device listing update the host
 * name without dropping a chosen identity.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.HostAddressSwitchStore;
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
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LocalShell;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoneStrategy;
import io.miraria.ext.proc.InitializableProcessControl;
import io.miraria.ext.proc.ssh.SshProcessControl;
import io.miraria.ext.proc.ssh.SshShellControlConfig;
import io.miraria.ext.proc.tunnel.PortForwardModel;
import io.miraria.ext.proc.tunnel.ShellTunnelSession;
import io.miraria.ext.proc.tunnel.TunnelModel;
import io.miraria.ext.proc.tunnel.TunnelStore;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@JsonTypeName("tailscaleDevice")
public class TailscaleDeviceStore
        implements FixedChildStore,
                SelfReferentialStore,
                ShellStore,
                StatefulDataStore<TailscaleDeviceStore.State>,
                NetworkTunnelStore,
                TunnelStore,
                NameableStore,
                HostAddressSwitchStore {

    /**
     * Parent tailnet entry; its store supplies the license check, the account used for the login
     * test and the active-state update run before each connection.
     */
    DataStoreEntryRef<TailnetStore> tailnet;

    /**
     * Sole input to getFixedId, so it is what matches a stored device to a newly listed one.
     */
    String id;
    HostAddress hostName;
    IdentityValue identity;

    @Override
    public void checkComplete() throws Throwable {
        // The type check runs before tailnet.checkComplete, so a wrong store type fails with a
        // validation error. The identity must also have a user, because the SSH base command is
        // built from its username.
        Validators.nonNull(tailnet);
        Validators.isType(tailnet, TailnetStore.class);
        tailnet.checkComplete();
        Validators.nonNull(id);
        Validators.nonNull(hostName);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
    }

    /**
     * Produces the target "user@host" with "-p 22", where user and host are read each time the
     * command is built. Without a password in the identity, the None secret strategy is used, and
     * no key identity is set. The secret id is read lazily from the self entry's UUID.
     */
    private SshShellControlConfig buildShellControlConfig() {
        return SshShellControlConfig.builder()
                .baseCommand((p, t) -> CommandBuilder.of()
                        .addQuoted(identity.unwrap().getUsername().retrieveUsername() + "@" + hostName.get())
                        .add("-p", "22"))
                .displayHostName(hostName.get())
                .password(identity.unwrap().getPassword() != null
                        ? identity.unwrap().getPassword()
                        : new SecretRetrievalStrategy.None())
                .identity(new NoneStrategy())
                .checkLocalhostKey(false)
                .forwardX11(false)
                .noInteraction(false)
                .additionalOptions(null)
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .build();
    }

    @Override
    public ShellControlFunction shellFunction() {
        // The parent store is always a new LocalStore, so the SSH client process runs on the local
        // machine.
        return new ShellControlParentStoreFunction() {

            @Override
            public ShellStore getParentStore() {
                return new LocalStore();
            }

            @Override
            public ShellControl control(ShellControl parent) throws Exception {
                // The license check runs before the login test, and a missing login is raised as
                // an expected error.
                tailnet.getStore().checkLicenseOrThrow();

                var client = new TailscaleClient(LocalShell.getShell());
                if (!client.isLoggedIn(tailnet.getStore().getAccount())) {
                    throw ErrorEventFactory.expected(new IllegalStateException("Tailscale login is needed"));
                }

                tailnet.getStore().updateActiveState();

                // An empty result means the device is no longer listed. A found state is merged
                // and saved before the online and SSH checks, so the stored flags change even when
                // the connection is then refused.
                var newState = client.getDeviceState(TailscaleDeviceStore.this);
                if (newState.isEmpty()) {
                    throw ErrorEventFactory.expected(
                            new IllegalStateException("Tailscale device has been removed from the tailnet."));
                }

                setState(getState().mergeCopy(newState.get()));
                // Boolean.TRUE.equals makes a null flag count as offline. The SSH check below
                // treats null the same way.
                if (!Boolean.TRUE.equals(getState().getOnline())) {
                    throw ErrorEventFactory.expected(new IllegalStateException(
                            "Tailscale device is not online. The device needs to be running and added to the tailnet."));
                }
                if (!Boolean.TRUE.equals(getState().getSsh())) {
                    var e = new IllegalStateException(
                            "Tailscale SSH is not enabled for this device. The device needs to be added to the tailnet"
                                    + " with \"tailscale up --ssh\".");
                    // Unlike the other checks, this error is preconfigured as expected with a help
                    // reference, and the raw exception is then thrown.
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                            .expected()
                            .link("https://tailscale.com/kb/1193/tailscale-ssh"));
                    throw e;
                }

                // Assumes SshProcessControl.create returns an InitializableProcessControl. The
                // onInit callback records online and SSH as true only once a session has actually
                // started.
                var sshControl = (InitializableProcessControl) SshProcessControl.create(parent, buildShellControlConfig());
                // A successful connection shows that the device is online and has SSH enabled
                sshControl.onInit(shellControl -> {
                    setState(getState().toBuilder()
                            .online(true)
                            .ssh(true)
                            .build());
                });
                return (ShellControl) sshControl;
            }
        };
    }

    @Override
    public OptionalInt getFixedId() {
        // One-element Objects.hash equals 31 plus id.hashCode(), so a null id gives 31.
        return OptionalInt.of(Objects.hash(id));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        // Takes the newer host name but keeps this identity when it is set. Tailnet and id always
        // stay from this instance. For example, a null identity here adopts the newer store's
        // identity.
        var n = (TailscaleDeviceStore) newer;
        return toBuilder()
                .hostName(n.getHostName())
                .identity(identity != null ? identity : n.getIdentity())
                .build();
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // The tunnel's network parent is the local entry, matching the local SSH client.
        return DataStorage.get().local().ref();
    }

    @Override
    public String getTunnelHostName() {
        // The tunnel host name is the same as getName, the first available host address value.
        return getName();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int originPort, int remotePort, String address) {
        return createTunnelSession(PortForwardModel.builder()
                .originPort(originPort)
                .remotePort(remotePort)
                .remoteAddress(address)
                .build());
    }

    @Override
    public ShellTunnelSession createTunnelSession(TunnelModel model) {
        // Each time the session calls the supplier, a new SSH control is built over a new local
        // process control. It uses the shared config plus the model's tunnel arguments.
        return ShellTunnelSession.create(model, () -> {
            var config = buildShellControlConfig().toBuilder()
                            .tunnelArguments(model.toTunnelArguments())
                    .build();
            var sshControl = SshProcessControl.create(
                    ProcessControlProvider.get().createLocalProcessControl(true), config);
            return sshControl;
        });
    }

    @Override
    public String getName() {
        return hostName.getAvailable().getFirst();
    }

    @Override
    public HostAddress getHostAddress() {
        return hostName;
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String address) {
        // Copies this store with only the host address value replaced.
        return Optional.ofNullable(
                toBuilder().hostName(hostName.withValue(address)).build());
    }

    /**
     * Adds nullable SSH, online and exit-node flags to the shell state, where null means not yet
     * reported.
     */
    @SuperBuilder(toBuilder = true)
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @Jacksonized
    public static class State extends ShellStoreState {

        private final Boolean ssh;
        private final Boolean online;
        private final Boolean exitNode;

        @Override
        public State mergeCopy(DataStoreState other) {
            var o = (State) other;
            var hidden = (State.StateBuilder<?, ?>) toBuilder();
            mergeBuilder(o, hidden);
            return hidden.build();
        }

        /**
         * Inherited fields merge first, then each device flag is resolved through useNewer.
         */
        protected void mergeBuilder(State other, State.StateBuilder<?, ?> hidden) {
            super.mergeBuilder(other, hidden);
            hidden.online(useNewer(online, other.online));
            hidden.exitNode(useNewer(exitNode, other.exitNode));
            hidden.ssh(useNewer(ssh, other.ssh));
        }
    }
}
