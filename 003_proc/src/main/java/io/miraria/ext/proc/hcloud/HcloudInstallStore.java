/*
 * Describes an hcloud CLI installation reached through a shell host, with a config file. `view`
 * opens or reuses a session on that host and wraps it with the resolved config path.
 * `listChildren` uses that view to check that the executable exists, turn each CLI context into an
 * `HcloudContextStore` entry pointing back here, and record the CLI version in `State`.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("hcloudInstall")
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class HcloudInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<HcloudInstallStore.State> {

    private final DataStoreEntryRef<ShellStore> host;
    private final ContextualFileReference configFile;

    @Override
    public boolean canManuallyRefresh() {
        // Manual refresh is offered only while this entry has no children yet.
        var children = DataStorage.get().getStoreChildren(getSelfEntry());
        return children.isEmpty();
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var cli = view();
        // The executable's availability is checked on the host before any contexts are queried.
        CommandSupport.isSupported(cli::isAvailable, "hcloud executable", host.get());
        List<DataStoreEntryRef<? extends FixedChildStore>> children = new ArrayList<>();
        for (String contextName : cli.getContexts()) {
            // Each context becomes a new entry named after the context. Its store points back to
            // this entry, which is where context stores later get their view and host.
            var e = DataStoreEntry.createNew(
                            contextName,
                            HcloudContextStore.builder()
                                    .install(getSelfEntry().ref())
                                    .name(contextName)
                                    .build())
                    .<HcloudContextStore>ref();
            children.add(e);
        }

        // Remember the CLI version in the state
        var version = cli.getVersion();
        // The version is stored only after all contexts were listed, so a failing context query
        // leaves the old version. `toBuilder` keeps any other state fields.
        setState(getState().toBuilder().version(version).build());

        return children;
    }

    @Override
    public void checkComplete() {
        // Host checks come first, in null, type, completeness order. A missing config file is
        // reported last.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();

        Validators.nonNull(configFile);
    }

    public HcloudCommandView view() {
        var hostStore = getHost().getStore();
        // The config reference is resolved against this host session, so a path is interpreted on
        // the host rather than locally.
        var sc = hostStore.getOrStartSession();
        var resolvedConfigFile = configFile.toAbsoluteFilePath(sc);
        return new HcloudCommandView(sc, resolvedConfigFile);
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {
        /**
         * Shown by `HcloudInstallProvider.informationString` as part of the entry's info line.
         */
        private final String version;
    }
}
