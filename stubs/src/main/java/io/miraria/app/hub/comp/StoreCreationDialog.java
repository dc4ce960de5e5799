// Stand-in for the host application's StoreCreationDialog: creates an entry from a prefilled store; here without a form, so the store is checked and added as the dialog's finish would.
package io.miraria.app.hub.comp;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import java.util.function.Consumer;

import lombok.SneakyThrows;

public final class StoreCreationDialog {

    private StoreCreationDialog() {}

    /** Fails with the store's own check when the prefilled store lacks what the form would ask. */
    @SneakyThrows
    public static void showCreation(
            DataStore store, DataStoreCreationCategory category, Consumer<StoreEntryWrapper> onDone, boolean select) {
        store.checkComplete();
        var name = DataStoreProviders.byStore(store).map(p -> p.getId()).orElse("New connection");
        var entry = DataStoreEntry.createNew(name, store);
        DataStorage.get().addStoreEntryIfNotPresent(entry);
        onDone.accept(new StoreEntryWrapper(entry));
    }
}
