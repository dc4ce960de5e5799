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
     * entry is reused; otherwise the store is checked as the creation dialog would and added under the text as name.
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
        store.checkComplete();
        var entry = DataStoreEntry.createNew(input, store);
        DataStorage.get().addStoreEntryIfNotPresent(entry);
        return entry;
    }
}
