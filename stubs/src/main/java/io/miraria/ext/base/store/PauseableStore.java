// Stand-in for the host application's PauseableStore: a store whose entry menu offers "pause", which pauses what it stands for.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface PauseableStore extends DataStore {

    void pause() throws Exception;
}
