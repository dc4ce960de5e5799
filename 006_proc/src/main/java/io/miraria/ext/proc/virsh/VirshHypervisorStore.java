/*
 * Stores a libvirt hypervisor connection as a data store: a reference to a virsh installation
 * entry plus a connection URI, serialized under the type name virshHypervisor. Commands reach the
 * hypervisor by following install and then its host store to a shell session, which is wrapped in
 * a URI-bound virsh view. Its children are the domains that virsh lists, and each becomes a new
 * domain store entry that carries its persisted running state.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("virshHypervisor")
public final class VirshHypervisorStore
        implements FixedChildStore,
                InternalCacheDataStore,
                SelfReferentialStore,
                StatefulDataStore<VirshHypervisorStore.State>,
                FixedHierarchyStore {

    private final DataStoreEntryRef<VirshInstallStore> install;
    private final String uri;

    public VirshHypervisorStore(DataStoreEntryRef<VirshInstallStore> install, String uri) {
        this.install = install;
        this.uri = uri;
    }

    @Override
    public void checkComplete() {
        // The checks run in order: install is present, has the right type and is itself complete,
        // and then the uri is checked.
        Validators.nonNull(install);
        Validators.isType(install, VirshInstallStore.class);
        install.checkComplete();

        Validators.nonNull(uri);
    }

    public VirshCommandView.UriCommandView commandView() {
        return new VirshCommandView(
                        getInstall().getStore().getHost().getStore().getOrStartSession())
                .forUri(uri);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on the uri, so stores with equal uris get the same fixed id.
        return OptionalInt.of(Objects.hash(uri));
    }

    @Override
    public boolean checkHasChildren() {
        var c = new VirshCommandView(((ShellStore)
                                        getInstall().getStore().getHost().getStore())
                                .getOrStartSession())
                .forUri(uri);
        // Non-strict listing: a failed virsh call counts as no children instead of throwing.
        var domains = c.listDomains(false);
        return !domains.isEmpty();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var c = new VirshCommandView(((ShellStore)
                                        getInstall().getStore().getHost().getStore())
                                .getOrStartSession())
                .forUri(uri);
        // Strict listing, so a failed virsh call makes the whole child listing fail.
        var domains = c.listDomains(true);
        return domains.stream()
                .map(virshDomain -> {
                    // Each domain points back to this store's entry as its hypervisor, and its
                    // port is fixed at 22.
                    var store = VirshDomainStore.builder()
                            .hypervisor(getSelfEntry().ref())
                            .name(virshDomain.getName())
                            .port(22)
                            .build();
                    var entry = DataStoreEntry.createNew(virshDomain.getName(), store);
                    entry.setStorePersistentState(
                            VmStoreState.builder()
                                    .stateString(virshDomain.getState())
                                    .running(virshDomain.getState().equals("running"))
                                    .build());
                    return Optional.of(entry.<VirshDomainStore>ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {

        private final boolean showNonRunning;

        /**
         * Keeps this state's other fields and takes showNonRunning from the argument. An argument
         * that is not a State fails the cast.
         */
        public DataStoreState mergeCopy(DataStoreState state) {
            var s = (State) state;
            return toBuilder().showNonRunning(s.showNonRunning).build();
        }
    }
}
