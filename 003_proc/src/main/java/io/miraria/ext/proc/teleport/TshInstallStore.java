/*
 * Persisted store of JSON type "tsh" representing a local Teleport client, whose fixed children
 * are the hosts that `tsh ls` reports. listChildren checks that the CLI is supported, records its
 * version in the state and then lists hosts using this store's own entry as the install reference.
 * An expired profile triggers a login terminal instead of a host list.
 */
package io.miraria.ext.proc.teleport;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@JsonTypeName("tsh")
@Jacksonized
@EqualsAndHashCode
@ToString
public final class TshInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<TshInstallStore.State> {

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var list = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();

        var cmd = new TeleportCommand(LocalShell.getShell());
        // Checked against the local entry before any other `tsh` call in this method.
        CommandSupport.isSupported(cmd::isInstalled, "Teleport CLI", DataStorage.get().local());

        var version = cmd.getVersion();
        // The version is stored before hosts are listed, so it is kept even when listing fails.
        setState(getState().toBuilder().tshVersion(version).build());
        try {
            list.addAll(cmd.listHosts(getSelfEntry().ref()));
        } catch (ProcessOutputException e) {
            // Only output containing "Active profile expired" is handled; in that case a login
            // terminal opens and null is returned. Any other output failure is rethrown.
            if (e.getOutput().contains("Active profile expired")) {
                cmd.login();
                return null;
            } else {
                throw e;
            }
        }

        return list;
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {
        /**
         * First line of `tsh version` with the git suffix stripped, as produced by getVersion.
         * TshStoreProvider shows it as the entry's information text.
         */
        private final String tshVersion;
    }
}
