/*
 * Shared provider logic for tunnel stores. Launching starts the store's session if needed, search
 * matches on the tunnel host name, and each tunnel is placed under a synthetic group entry for its
 * host. informationString binds a status line made of a subclass-specific summary and the session
 * state; the line is recomputed when the section cache or the active language changes.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

public abstract class TunnelProvider implements SingletonSessionStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TUNNELS;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        return () -> {
            // The store is read and cast only when the returned action runs, not when launch is
            // called.
            SshTunnelStore c = store.getStore().asNeeded();
            c.startSessionIfNeeded();
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var t = (SshTunnelStore) store.asNeeded();
        var tn = t.getHost().getStore().getTunnelHostName();
        return List.of(tn);
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.TUNNEL;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.TUNNEL;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry store) {
        SshTunnelStore s = store.getStore().asNeeded();
        // The group store points at the tunnel's host; storage returns that host's existing
        // synthetic entry named SSH Tunnels or creates it, so tunnels of one host share a parent.
        SshTunnelGroupStore group = SshTunnelGroupStore.builder()
                .parent(s.getHost().asNeeded())
                .build();
        return DataStorage.get().getOrCreateNewSyntheticEntry(s.getHost().get(), "SSH Tunnels", group);
    }

    @Override
    public void reset() {
        SingletonSessionStoreProvider.super.reset();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return Bindings.createStringBinding(
                () -> {
                    // The store is re-read from the entry on each evaluation, so the text follows
                    // the current store after the next cache change.
                    var args = section.getWrapper().getEntry().getStore().<SshTunnelStore>asNeeded();
                    var arg = formatSummary(args);

                    // A running session reads active, an enabled session that is not yet running
                    // reads starting, and anything else reads inactive.
                    var s =
                            args.isSessionRunning() ? AppI18n.get("active") : args.isSessionEnabled() ?
                                    AppI18n.get("starting") :
                                    AppI18n.get("inactive");
                    return new StoreStateFormat(List.of(), arg, s).format();
                },
                section.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    protected abstract String formatSummary(SshTunnelStore arguments);
}
