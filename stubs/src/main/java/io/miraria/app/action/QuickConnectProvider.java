// Stand-in for the host application's QuickConnectProvider: turns the text typed after its name in the quick-connect bar into a store.
package io.miraria.app.action;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntry;

import java.util.Optional;

public interface QuickConnectProvider extends ActionProvider {

    /** The first word of the quick-connect text that selects this provider. */
    String getName();

    default boolean skipDialogIfPossible() {
        return false;
    }

    default String getPlaceholder() {
        return getName();
    }

    /** A saved entry that the new store would repeat, if any. */
    Optional<DataStoreEntry> findExisting(DataStore store);

    DataStore createStore(String input, DataStore defaultStore);
}
