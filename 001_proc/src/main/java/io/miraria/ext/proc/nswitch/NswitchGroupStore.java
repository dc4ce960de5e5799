/*
 * Represents a network switch reached through a parent shell connection and lists its ports as
 * fixed child entries. view() starts or reuses the parent's session and asks that session's
 * dialect for a SwitchPortView. listChildren and restart both go through that view. Each listing
 * builds port stores and entries from scratch and numbers them by their position. The stored
 * dialect id is checked during validation and used for the license lookup, while the view is built
 * by whatever dialect the running session reports. A small persistent State holds the show-all
 * toggle used by the hub.
 */
package io.miraria.ext.proc.nswitch;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("nswitchGroup")
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class NswitchGroupStore implements DataStore, FixedHierarchyStore, GroupStore<ShellStore>, SelfReferentialStore, StatefulDataStore<NswitchGroupStore.State> {

    /**
     * Shell connection that supplies the session; checkComplete requires it to be non-null and of
     * type ShellStore.
     */
    private final DataStoreEntryRef<ShellStore> parent;
    /**
     * Dialect identifier resolved through ShellDialects; checkComplete fails unless a dialect is
     * registered under it.
     */
    private final String dialect;

    /**
     * Returns null when no dialect is registered under the stored id; a registered dialect of
     * another type makes the cast throw.
     */
    public NswitchShellDialect getSwitchDialect() {
        return (NswitchShellDialect) ShellDialects.byIdIfPresent(dialect).orElse(null);
    }

    /**
     * Returns null when the dialect names no license feature id, otherwise the matching feature
     * from the license provider.
     */
    public LicensedFeature getLicensedFeature() {
        if (getSwitchDialect().getLicenseFeatureId() != null) {
            return LicenseProvider.get().getFeature(getSwitchDialect().getLicenseFeatureId());
        } else {
            return null;
        }
    }

    /**
     * Each call goes through getOrStartSession on the parent and asks the session's dialect for a
     * view, instead of resolving the stored dialect id.
     */
    public SwitchPortView view() {
        var session = parent.getStore().getOrStartSession();
        // The view is created by the dialect of the running session
        return ((NswitchShellDialect) session.getShellDialect()).createView(session);
    }

    public void restart() {
        view().restart();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        SwitchPortView view = view();
        var ports = view.getPorts();
        List<DataStoreEntryRef<? extends FixedChildStore>> entries = new ArrayList<>();
        // Index i records the port's position in the view's list, so the third port gets index 2;
        // the provider's comparator orders sibling entries by it.
        for (int i = 0; i < ports.size(); i++) {
            var port = ports.get(i);
            var store = NswitchPortStore.builder()
                    .group(getSelfEntry().ref())
                    .name(port.getName())
                    .portType(port.getType())
                    .index(i)
                    .build();
            var e = DataStoreEntry.createNew(store);

            // Seeds the new entry's persistent state with the values read from the switch during
            // this listing.
            e.setStorePersistentState(NswitchPortStoreState.builder()
                    .customName(port.getCustomName())
                    .vlan(port.getVlan())
                    .speed(port.getSpeed())
                    .status(port.getStatus())
                    .build());
            entries.add(e.ref());
        }
        return entries;
    }

    @Override
    public void checkComplete() {
        // The parent is checked for null before its type and its own completeness, both of which
        // dereference it.
        Validators.nonNull(parent);
        Validators.isType(parent, ShellStore.class);
        parent.checkComplete();

        Validators.nonNull(getDialect());
        Validators.nonNull(ShellDialects.byIdIfPresent(dialect).orElse(null));
    }

    @Value
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {

        boolean showAll;
        @Override
        public DataStoreState mergeCopy(DataStoreState mostRecentState) {
            return toBuilder().showAll(showAll).build();
        }
    }
}
