/*
 * Represents one named hcloud CLI context that belongs to an hcloud install entry, and turns the
 * servers of that context into child entries. `listChildren` gets the install's command view,
 * scopes it to this context's name, and builds one `HcloudServerStore` entry per server. Each
 * server entry has this entry as its parent and carries a persistent state with the server's run
 * state and addresses. The host always comes from the install. The nested `State` holds only the
 * `showNonRunning` flag, and a merge copies just that flag.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHierarchyStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("hcloudContext")
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class HcloudContextStore
        implements FixedChildStore,
                FixedHierarchyStore,
                InternalCacheDataStore,
                SelfReferentialStore,
                StatefulDataStore<HcloudContextStore.State>,
                CloudHierarchyStore {

    /**
     * Reference to the install entry. Both the command view used for listing and the shell host
     * are reached through it, so it must resolve to an `HcloudInstallStore`.
     */
    private final DataStoreEntryRef<HcloudInstallStore> install;

    private final String name;

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        // `forContext(name)` scopes the install's CLI view to this context, so `listServers`
        // returns only this context's servers.
        var hcloudServer = getInstall().getStore().view().forContext(name);
        return hcloudServer.listServers().stream()
                .map(server -> {
                    // Port is fixed at 22 and the gateway is the local machine entry. The identity
                    // is taken from this context entry, so every server shares the context's
                    // identity setup.
                    var storeInput = HcloudServerStore.builder()
                            .id(server.getId())
                            .parent(getSelfEntry().ref())
                            .name(server.getName())
                            .port(22)
                            .gateway(DataStorage.get().local().ref())
                            .identity(IdentityValue.ofBreakout(getSelfEntry()))
                            .build();
                    var entryInput = DataStoreEntry.createNew(server.getName(), storeInput);
                    // The server state, whether it runs (which the context's toggle filters on) and
                    // both IPv4 and IPv6 addresses are stored as persistent state, so they can be
                    // shown without a new query.
                    entryInput.setStorePersistentState(CloudHostSshStoreState.builder()
                            .state(server.getState())
                            .running("running".equals(server.getState()))
                            .address(HostAddress.of(server.getIpv4(), List.of(server.getIpv4(), server.getIpv6())))
                            .build());
                    // Each mapping returns a present `Optional`, so the `flatMap` keeps every
                    // server in the order `listServers` returned them.
                    return Optional.of(entryInput.<HcloudServerStore>ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    @Override
    public void checkComplete() {
        // Checks run in order: null, then type, then the install's own completeness, and only then
        // the name. A missing install fails before the name is looked at.
        Validators.nonNull(install);
        Validators.isType(install, HcloudInstallStore.class);
        install.checkComplete();

        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // The fixed ID depends only on the context name, so it stays the same across refreshes. A
        // single-argument `Objects.hash` equals 31 plus the name's `hashCode`, and 31 for a null
        // name.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        // Uses the install's host, so a context has no separate host setting.
        return getInstall().getStore().getHost();
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {

        /**
         * Read and toggled by the children toggle that `HcloudStoreProvider` builds for context
         * entries.
         */
        private final boolean showNonRunning;

        @Override
        public DataStoreState mergeCopy(DataStoreState state) {
            // The cast assumes the incoming state is also a context `State`; any other subtype
            // throws `ClassCastException`.
            var s = (State) state;
            // The merged copy keeps this instance's other fields and takes only `showNonRunning`
            // from the argument.
            return this.toBuilder().showNonRunning(s.showNonRunning).build();
        }
    }
}
