// Stand-in for the host application's PauseableStore: a store the host's pause action applies to.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface PauseableStore extends DataStore {

    void pause() throws Exception;
}
