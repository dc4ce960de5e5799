// Stand-in for the host application's StoreAction: an action on one saved entry, given by reference.
package io.miraria.app.hub.action;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public abstract class StoreAction<T extends DataStore> extends AbstractAction {

    protected final DataStoreEntryRef<T> ref;

    public DataStoreEntryRef<T> getRef() {
        return ref;
    }
}
