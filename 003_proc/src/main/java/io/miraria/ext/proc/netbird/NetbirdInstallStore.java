/*
 * Represents the local netbird installation as a fixed-hierarchy store whose children are its
 * profiles. Listing children checks CLI support on the local shell, records the version in
 * persistent state, and loads profiles through NetbirdCommandView. Adding a profile creates it,
 * selects it and logs out, then asks storage to refresh the children. Every instance compares
 * equal to every other.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@ToString
@JsonTypeName("netbirdInstall")
public final class NetbirdInstallStore
        implements FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<NetbirdInstallStore.NetbirdInstallStoreState> {

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var view = new NetbirdCommandView(LocalShell.getShell());
        CommandSupport.isSupported(view::isInstalled, "Netbird CLI", DataStorage.get().local());
        var version = view.getVersion();
        setState(getState().toBuilder().netbirdVersion(version).build());
        // loadProfiles switches the selected netbird profile while reading each one's status and
        // ends on the one marked active.
        var profiles = view.loadProfiles(getSelfEntry().ref());
        return profiles;
    }

    public void addProfileAndSwitch(String name) {
        var view = new NetbirdCommandView(LocalShell.getShell());
        view.addProfile(name);
        view.selectProfile(name);
        // logout acts on the profile selected just before, so it must follow selectProfile; the
        // refresh then reloads all profiles.
        view.logout();
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        return obj instanceof NetbirdInstallStore;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static final class NetbirdInstallStoreState extends DataStoreState {

        /**
         * Version string as built by getVersion, e.g. 'netbird v0.1'.
         */
        private final String netbirdVersion;
    }
}
