/*
 * Represents a Windows host's WSL installation as a store whose children are one instance store
 * per listed distribution. The completeness check requires a non-null host that is a shell store.
 * Listing children starts or reuses the host session and checks WSL availability before running
 * any other wsl command. It then saves the queried version into the store's state and builds a
 * child store for each distribution, each pointing back at this entry.
 */
package io.miraria.ext.proc.wsl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Value
@JsonTypeName("wslCmd")
@Getter
public class WslCmdStore
        implements SelfReferentialStore, StatefulDataStore<WslCmdStore.State>, FixedHierarchyStore {

    DataStoreEntryRef<ShellStore> host;

    public void checkComplete() {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    /**
     * Every call builds new entries with DataStoreEntry.createNew instead of reusing earlier
     * children. Updating the state is a side effect of listing.
     */
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        ShellControl sc = getHost().getStore().getOrStartSession();
        CommandSupport.isSupported(() -> WslHelper.isAvailable(sc), "WSL", getSelfEntry());
        var version = WslHelper.queryVersion(sc);
        // The version is null when the query produces no output, and it is stored in the state
        // anyway.
        setState(getState().toBuilder().wslVersion(version).build());

        var list = WslHelper.listDistributions(sc);
        return list.stream()
                .map(e -> {
                    var store = WslInstanceStore.builder()
                            .host(getSelfEntry().ref())
                            .distribution(e.getName())
                            .identity(IdentityValue.ofBreakout(getSelfEntry()))
                            .build();
                    return DataStoreEntry.createNew(store).<WslInstanceStore>ref();
                })
                .toList();
    }

    @Value
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {

        String wslVersion;
    }
}
