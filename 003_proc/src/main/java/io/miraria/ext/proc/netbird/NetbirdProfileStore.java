/*
 * Models one NetBird profile under an install and acts as the parent of its peers. listChildren
 * checks the license, makes this profile the active one, and loads peers through the local NetBird
 * command view. It wraps each peer in a new entry with initial persistent state taken from the
 * command output. updateActiveState sets active on this profile and clears it on the sibling
 * profiles under the same install. State carries the api value plus the showOffline and active
 * flags.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHierarchyStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@Value
@JsonTypeName("netbirdProfile")
public class NetbirdProfileStore
        implements FixedChildStore, FixedHierarchyStore, SelfReferentialStore,
                StatefulDataStore<NetbirdProfileStore.State>, CloudHierarchyStore {

    DataStoreEntryRef<NetbirdInstallStore> install;
    String name;

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    /**
     * Without the netbird feature, only one profile is free. Profiles that have children are
     * sorted oldest-modified first and compared with install cleared, so equality rests on the
     * name, and same-named duplicates collapse. Example: with A older than B, A is at index 0 and
     * needs nothing, while B is at index 1 and returns the feature. A profile without children is
     * not in the list, gets index -1, and is also not restricted.
     */
    @Override
    public Optional<LicensedFeature> checkLicenseRequirement() {
        var netbird = LicenseProvider.get().getFeature("netbird");
        if (netbird.isSupported()) {
            return Optional.empty();
        }

        var allProfiles = DataStorage.get().getStoreEntries().stream()
                .filter(p -> {
                    return p.getStore() instanceof NetbirdProfileStore && !DataStorage.get().getStoreChildren(p).isEmpty();
                })
                .sorted(Comparator.comparing(p -> p.getLastModified()))
                .map(p -> p.getStore())
                .map(d -> ((NetbirdProfileStore) d).toBuilder().install(null).build())
                .distinct()
                .toList();
        var index = allProfiles.indexOf(toBuilder().install(null).build());
        return index > 0 ? Optional.of(netbird) : Optional.empty();
    }

    @Override
    public void checkLicenseOrThrow() {
        var u = checkLicenseRequirement();
        if (u.isPresent()) {
            u.get().throwIfUnsupported();
        }
    }

    /**
     * The license is checked before anything is loaded, so an unlicensed profile fails before the
     * command view runs.
     */
    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        checkLicenseOrThrow();

        var sh = LocalShell.getShell();
        var comm = new NetbirdCommandView(sh);
        updateActiveState();
        // Each peer uses this profile entry as both parent and profile, port 22, the local store
        // as gateway, and a breakout identity of this entry.
        return comm.loadPeers(getSelfEntry().ref()).stream()
                .map(netbirdProfile -> {
                    var peerStore = NetbirdPeerStore.builder()
                            .name(netbirdProfile.getName())
                            .publicKey(netbirdProfile.getPublicKey())
                            .parent(getSelfEntry().ref())
                            .profile(getSelfEntry().ref())
                            .port(22)
                            .gateway(DataStorage.get().local().ref())
                            .identity(IdentityValue.ofBreakout(getSelfEntry()))
                            .build();
                    // A fresh entry is created per peer, and its persistent state is seeded with
                    // the reported state string and address list.
                    var e = DataStoreEntry.createNew(netbirdProfile.getName(), peerStore);
                    e.setStorePersistentState(CloudHostSshStoreState.builder()
                            .state(netbirdProfile.getState())
                            .address(HostAddress.of(netbirdProfile.getAddresses()))
                            .build());
                    return Optional.of(e.<NetbirdPeerStore>ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * This profile is marked active first, then every other child of the install is set inactive,
     * leaving only this profile marked active.
     */
    public void updateActiveState() {
        setState(getState().toBuilder().active(true).build());
        DataStorage.get().getStoreChildren(getInstall().get()).forEach(store -> {
            // The identity check skips this entry so it is not deactivated right after being
            // activated.
            if (store == getSelfEntry()) {
                return;
            }

            NetbirdProfileStore profile = store.getStore().asNeeded();
            profile.setState(profile.getState().toBuilder().active(false).build());
        });
    }

    @Override
    public void checkComplete() {
        Validators.nonNull(name);
        Validators.nonNull(install);
        Validators.isType(install, NetbirdInstallStore.class);
        install.checkComplete();
    }

    /**
     * The fixed id depends only on the name.
     */
    @Override
    public OptionalInt getFixedId() {
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        return DataStorage.get().local().ref();
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    @Value
    public static class State extends DataStoreState {

        String api;
        boolean showOffline;
        boolean active;

        /**
         * The api value and the active flag are taken from the newer state.
         */
        @Override
        public DataStoreState mergeCopy(DataStoreState newerState) {
            var n = (State) newerState;
            return toBuilder()
                    .showOffline(showOffline) // Always only local
                    .active(n.active)
                    .api(n.api)
                    .build();
        }
    }
}
