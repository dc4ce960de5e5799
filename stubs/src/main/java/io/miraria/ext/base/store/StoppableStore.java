// Stand-in for the host application's StoppableStore: a store whose entry menu offers "stop", which stops what it stands for.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface StoppableStore extends DataStore {

    void stop() throws Exception;
}
