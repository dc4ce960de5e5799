// Stand-in for the host application's StoppableStore: a connection that can be stopped (its menu's stop action).
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface StoppableStore extends DataStore {

    void stop() throws Exception;
}
