// Stand-in for the host application's AbstractHostTransformStore: a store whose host part can be split off into an AbstractHostStore parent.
package io.miraria.ext.base.host;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

public interface AbstractHostTransformStore extends DataStore {

    boolean canConvertToAbstractHost();

    AbstractHostStore createAbstractHostStore();

    /** This store with the new parent as its host. */
    AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> newParent);
}
