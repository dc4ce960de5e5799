/*
 * Exposes NetbirdPeerStore entries in the hub. It shows the public key as the connection detail,
 * maps the raw state string to a success or failure indicator, and decides visibility per entry
 * from the peer's state and its profile's showOffline flag.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.proc.cloud.CloudSshHostProvider;

import java.util.List;

public class NetbirdPeerStoreProvider extends CloudSshHostProvider {

    /**
     * The peer's public key is displayed as a read-only string under the tailscaleId label key.
     */
    @Override
    protected OptionsBuilder connectionOptions(DataStore store) {
        var peer = (NetbirdPeerStore) store;
        return new OptionsBuilder()
                .nameAndDescription("tailscaleId")
                .addStaticString(peer.getPublicKey());
    }

    /**
     * Only the exact string "Connected" counts as success, so "Connecting" or any other value
     * shows as failure.
     */
    @Override
    protected SystemStateComp.State mapState(String state) {
        return state.equals("Connected") ? SystemStateComp.State.SUCCESS : SystemStateComp.State.FAILURE;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETBIRD;
    }

    /**
     * A connected peer is always shown. Any other peer is shown only when its profile's state has
     * showOffline set.
     */
    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var peer = (NetbirdPeerStore) w.getEntry().getStore().asNeeded();
        return "Connected".equals(peer.getState().getState())
                || ((NetbirdProfileStore) peer.getProfile().getStore())
                        .getState()
                        .isShowOffline();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:netbird_icon.svg";
    }

    @Override
    public String getId() {
        return "netbirdPeer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NetbirdPeerStore.class);
    }
}
