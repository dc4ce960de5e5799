// Stand-in for the host application's StartableStore: a connection that can be started (its menu's start action).
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface StartableStore extends DataStore {

    void start() throws Exception;
}
