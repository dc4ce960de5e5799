// Stand-in for the host application's StoreQuickConnect: the quick-connect bar; "NAME TEXT" reuses a matching saved entry or adds a new one.
package io.miraria.app.hub.comp;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.action.QuickConnectProvider;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import java.util.ServiceLoader;

import lombok.SneakyThrows;

public final class StoreQuickConnect {

    private StoreQuickConnect() {}

    /**
     * Runs the registered quick-connect provider named by the first word on the rest of the text. A matching saved
     * entry is reused; otherwise a complete store is added under the text as name where the provider lets the dialog be
     * skipped, and the creation dialog asks for the rest elsewhere (null when it is cancelled).
     */
    @SneakyThrows
    public static DataStoreEntry launchQuickConnect(String text) {
        var parts = text.strip().split("\\s+", 2);
        var provider = ServiceLoader.load(ActionProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(p -> p instanceof QuickConnectProvider q && q.getName().equals(parts[0]))
                .map(p -> (QuickConnectProvider) p)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No quick connect " + parts[0]));
        var input = parts.length > 1 ? parts[1] : "";
        var store = provider.createStore(input, null);
        var existing = provider.findExisting(store);
        if (existing.isPresent()) {
            return existing.get();
        }
        if (provider.skipDialogIfPossible() && complete(store)) {
            var entry = DataStoreEntry.createNew(input, store);
            DataStorage.get().addStoreEntryIfNotPresent(entry);
            return entry;
        }
        var created = new DataStoreEntry[1];
        StoreCreationDialog.showCreation(input, store, null, e -> created[0] = e, true);
        return created[0];
    }

    private static boolean complete(io.miraria.app.ext.DataStore store) {
        try {
            store.checkComplete();
            return true;
        } catch (Throwable missing) {
            return false;
        }
    }
}
