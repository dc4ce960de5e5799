/*
 * Models a single NetBird network peer as an SSH-reachable cloud host whose parent and profile are
 * a NetbirdProfileStore. refreshState marks the profile active, then looks the peer up by public
 * key through the local NetBird command view and merges the result into the stored state. At
 * startup, a peer that is not connected is rejected. The fixed child id comes only from the public
 * key. A merge takes the newer name but keeps an identity that is already set.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.tunnel.TunnelHostStore;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("netbirdPeer")
public class NetbirdPeerStore extends CloudHostSshStore<NetbirdProfileStore, CloudHostSshStoreState>
        implements FixedChildStore, NameableStore, NetworkTunnelStore, SelfReferentialStore, ShellStore,
                HostAddressSwitchStore, TunnelHostStore {

    String name;
    DataStoreEntryRef<NetbirdProfileStore> profile;
    String publicKey;

    /**
     * A missing lookup result means the key is no longer listed, and this is reported as an
     * expected error rather than a crash.
     */
    @Override
    protected void refreshState(boolean startup) {
        var command = new NetbirdCommandView(LocalShell.getShell());
        profile.getStore().updateActiveState();
        var state = command.findAddressByKey(publicKey);
        if (state.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Peer has been removed from the network"));
        }

        // The fetched state is merged into the current state through mergeCopy, and the result is
        // cast back to the cloud host state type.
        setState((CloudHostSshStoreState) getState().mergeCopy(state.get()));
        // These checks run only at startup. "Connecting" gets its own message, and any other value
        // that is not exactly "Connected" gets the generic one. Outside startup, the merged state
        // is simply kept.
        if (startup && "Connecting".equals(getState().getState())) {
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Peer network connection is still not fully established"));
        }

        if (startup && !"Connected".equals(getState().getState())) {
            throw ErrorEventFactory.expected(new IllegalStateException("Peer is not connected to the network"));
        }
    }

    @Override
    public void checkComplete() {
        super.checkComplete();
        Validators.nonNull(name);
        Validators.nonNull(profile);
        Validators.isType(profile, NetbirdProfileStore.class);
        profile.checkComplete();
        Validators.nonNull(publicKey);
    }

    @Override
    public OptionalInt getFixedId() {
        return OptionalInt.of(Objects.hash(publicKey));
    }

    /**
     * The newer store is cast to a peer. Its name wins, the identity of this store is kept unless
     * it is null, and every other field comes from this store.
     */
    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        var n = (NetbirdPeerStore) newer;
        return toBuilder()
                .name(n.name)
                .identity(identity != null ? identity : n.identity)
                .build();
    }

    /**
     * The address in the state is replaced in place, and an empty result signals that no separate
     * store instance is produced.
     */
    @Override
    public Optional<HostAddressSwitchStore> withAddress(String host) {
        setState(getState().toBuilder()
                .address(getState().getAddress().withValue(host))
                .build());
        return Optional.empty();
    }
}
