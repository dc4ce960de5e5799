// Stand-in for the host application's GroupStore: a synthetic entry that groups children under a parent entry.
package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntryRef;

public interface GroupStore<T extends DataStore> extends DataStore {

    DataStoreEntryRef<? extends T> getParent();
}
