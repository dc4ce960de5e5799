/*
 * Models the Docker CLI on a host shell as a group store. Listing its children opens a session on
 * the host and checks that the Docker CLI is available there. It then saves the reported version
 * into its state and builds one context child per Docker context. `checkComplete` validates
 * `host`, which `listChildren` casts and uses without checking again.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("dockerCmd")
@SuperBuilder
@Jacksonized
@Value
public class DockerCmdStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<DockerCmdStore.State> {

    /**
     * Host shell entry whose session runs every docker command; `checkComplete` requires it to be
     * non-null and to hold a `ShellStore`.
     */
    DataStoreEntryRef<ShellStore> host;

    @Override
    public boolean canManuallyRefresh() {
        return false;
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        // Completeness also depends on the host store passing its own check.
        host.getStore().checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        // The cast relies on `host` holding a `ShellStore`, which `checkComplete` verifies.
        var sc = ((ShellStore) host.getStore()).getOrStartSession();
        var cmd = new DockerCommandView(sc);
        // Confirms the Docker CLI is present on the host before any docker command, such as
        // `version`, is run.
        CommandSupport.isSupported(cmd::isAvailable, "Docker CLI", host.get());
        var version = cmd.version();
        // Rebuilding through `toBuilder` replaces only `dockerVersion` and carries the other state
        // fields over unchanged.
        setState(getState().toBuilder().dockerVersion(version).build());
        return listContexts(sc);
    }

    /**
     * Each reported context becomes a new entry whose store points back at this entry through its
     * self reference, with the context's description and current flag kept as persistent state.
     */
    private List<DataStoreEntryRef<DockerComposeContextStore>> listContexts(ShellControl sc) {
        var cmd = new DockerCommandView(sc);
        return cmd.context().listContexts().stream()
                .map(s -> {
                    var store = DockerComposeContextStore.builder()
                            .cmd(getSelfEntry().ref())
                            .name(s.getName())
                            .build();
                    var entry = DataStoreEntry.createNew(s.getName(), store);
                    entry.setStorePersistentState(DockerComposeContextStore.DockerContextStoreState.builder()
                            .description(s.getDescription())
                            .current(s.isCurrent())
                            .build());
                    // `Optional.of` is never empty, so the result holds exactly one reference per
                    // listed context.
                    return Optional.of(entry.<DockerComposeContextStore>ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static class State extends DataStoreState {
        /**
         * Docker version reported by the CLI during `listChildren`; the provider shows it as the
         * entry's information text.
         */
        String dockerVersion;
    }
}
