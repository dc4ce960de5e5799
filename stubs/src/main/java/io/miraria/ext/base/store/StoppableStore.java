// Stand-in for the host application's StoppableStore: a store the host's stop action applies to.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface StoppableStore extends DataStore {

    void stop() throws Throwable;
}
