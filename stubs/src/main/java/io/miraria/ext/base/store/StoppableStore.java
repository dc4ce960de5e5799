// Stand-in for the host application's StoppableStore: a system (a VM, an instance) that can be stopped.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

public interface StoppableStore extends DataStore {

    void stop() throws Throwable;
}
