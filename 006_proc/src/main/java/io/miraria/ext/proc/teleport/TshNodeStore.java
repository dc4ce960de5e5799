/*
 * Describes one Teleport node as a stored, stateful shell and tunnel target identified by cluster,
 * proxy and node name. `shellFunction` opens the node's shell over a local parent by way of a
 * `TeleportCommand` and requires the licensed "teleport" feature. The same three fields give a
 * fixed id, and `merge` keeps the identity when an entry is replaced. Tunnel sessions run in a
 * separate local sub shell whose only open path is a remote `tsh` command carrying the tunnel
 * arguments.
 */
package io.miraria.ext.proc.teleport;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.process.LocalShell;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.GatewayTunnelSession;
import io.miraria.ext.proc.tunnel.SshTunnelStore;
import io.miraria.ext.proc.tunnel.TunnelHostStore;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("tshNode")
@Value
public final class TshNodeStore
        implements FixedChildStore,
                NetworkTunnelStore,
                ShellStore,
                StatefulDataStore<ShellStoreState>,
                TunnelHostStore {

    /**
     * Reference to the install store this node was listed from; `checkComplete` requires it to be
     * a `TshInstallStore`.
     */
    DataStoreEntryRef<TshInstallStore> install;

    String cluster;

    String proxy;

    String name;

    /**
     * User whose username becomes the login part of the ssh target.
     */
    IdentityValue identity;

    @Override
    public void checkComplete() {
        // The reference is checked for null and type before `checkComplete` is called on it.
        Validators.nonNull(install);
        Validators.isType(install, TshInstallStore.class);

        install.checkComplete();

        Validators.nonNull(cluster);
        Validators.nonNull(proxy);
        Validators.nonNull(name);

        Validators.nonNull(identity);
        // Beyond being non-null, the identity must pass its own user completeness check.
        identity.checkCompleteUser();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            @Override
            public ShellControl control(ShellControl parent) {
                var term = new TeleportCommand(parent)
                        .prepareShell(TshNodeStore.this, cluster, proxy, name, identity)
                        .withSourceStore(TshNodeStore.this)
                        .withShellStateInit(TshNodeStore.this)
                        .withShellStateFail(TshNodeStore.this);
                // The license check is applied to the prepared shell before it is returned.
                term.requireLicensedFeature(LicenseProvider.get().getFeature("teleport"));
                return term;
            }

            @Override
            public ShellStore getParentStore() {
                // Node shells always start from a local parent, not from the install's shell.
                return new LocalStore();
            }
        };
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public OptionalInt getFixedId() {
        // The identity is left out of the hash, so the same cluster, proxy and name keep the same
        // id after the login changes.
        return OptionalInt.of(Objects.hash(cluster, proxy, name));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // Keeps this store's identity, falling back to the other store's one
        var otherStore = (TshNodeStore) other;
        return toBuilder()
                .identity(identity != null ? identity : otherStore.identity)
                .build();
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        return DataStorage.get().local().ref();
    }

    @Override
    public String getTunnelHostName() {
        return name;
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int destinationPort, String destinationAddress) {
        // Maps the local port to `originPort` and the destination to the remote port and address,
        // then delegates to the model-based overload.
        var model = SshLocalTunnelStore.builder()
                .originPort(localPort)
                .remotePort(destinationPort)
                .remoteAddress(destinationAddress)
                .build();
        return createTunnelSession(model);
    }

    @Override
    public GatewayTunnelSession createTunnelSession(SshTunnelStore model) {
        return GatewayTunnelSession.create(model, () -> {
            // A fresh standalone local control is used for each session, so the tunnel does not
            // share the node's interactive shell.
            var pc = new LocalStore().standaloneControl().subShell();
            pc.setDumbOpen(new ShellOpenFunction() {
                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    var teleport = new TeleportCommand(LocalShell.getShell());
                    // Each plain open resolves the username again and passes `false` as the tty
                    // flag along with the model's tunnel arguments.
                    return teleport.createRemoteCommand(
                            cluster, proxy, name, identity.unwrap().getUsername().retrieveUsername(), false, model.toTunnelArguments());
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String toExecute) {
                    // Such a shell can only be opened without an init command; requesting one
                    // throws.
                    throw new UnsupportedOperationException();
                }
            });

            pc.withSourceStore(this);
            return pc;
        });
    }
}
