// Stand-in for the host application's FixedServiceCreatorStore: a store that names the services it offers; the host lists them in a group below it.
package io.miraria.ext.base.service;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

public interface FixedServiceCreatorStore extends DataStore {

    /** Whether the user may refresh the services by hand. */
    default boolean allowManualServicesRefresh() {
        return true;
    }

    List<? extends DataStoreEntryRef<? extends AbstractServiceStore>> createFixedServices() throws Exception;
}
