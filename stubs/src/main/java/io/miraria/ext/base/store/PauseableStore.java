// Stand-in for the host application's PauseableStore: a system (a VM, an instance) that can be paused or suspended.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface PauseableStore extends DataStore {

    void pause() throws Throwable;
}
