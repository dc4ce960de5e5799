// Stand-in for the host application's StartableStore: a store whose system can be started.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface StartableStore extends DataStore {

    void start() throws Throwable;
}
