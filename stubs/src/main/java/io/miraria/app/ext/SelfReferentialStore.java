// Stand-in for the host application's SelfReferentialStore: a store that can find the saved entry holding it.
package io.miraria.app.ext;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public interface SelfReferentialStore extends DataStore {

    /** The saved entry holding this very store; a temporary entry when it is not saved. */
    default DataStoreEntry getSelfEntry() {
        return DataStorage.get().getStoreEntryIfPresent(this, true).orElseGet(() -> DataStoreEntry.createTempWrapper(this));
    }
}
