// Stand-in for the host application's StartableStore: a store the host's start action applies to.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface StartableStore extends DataStore {

    void start() throws Throwable;
}
