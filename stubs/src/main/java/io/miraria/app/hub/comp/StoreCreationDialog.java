// Stand-in for the host application's StoreCreationDialog: the dialog that creates an entry; the console start has no window, so it says which entry it would ask for.
package io.miraria.app.hub.comp;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.storage.DataStoreEntry;

import java.util.function.Consumer;

public final class StoreCreationDialog {

    public static void showCreation(
            String name, DataStore store, DataStoreCreationCategory category, Consumer<DataStoreEntry> onCreate, boolean staySelected) {
        System.err.println("Creation dialog: " + name + " (" + store.getClass().getSimpleName() + ") has to be set up first");
    }
}
