// Stand-in for the host application's StartableStore: a store whose entry menu offers "start", which starts what it stands for.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface StartableStore extends DataStore {

    void start() throws Exception;
}
