// Stand-in for the host application's AbstractServiceStore: a network service reachable on a port of a host entry.
package io.miraria.ext.base.service;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

public abstract class AbstractServiceStore implements FixedChildStore {

    /** The entry whose machine the port is opened on. */
    public abstract DataStoreEntryRef<? extends DataStore> getHost();

    public abstract int getRemotePort();

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(getHost());
    }
}
