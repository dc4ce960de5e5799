// Stand-in for the host application's PauseableStore: a store whose system can be paused (suspended) from its menu.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface PauseableStore extends DataStore {

    void pause() throws Exception;
}
