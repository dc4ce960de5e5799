// Stand-in for the host application's InitHubLeafProvider: a menu action offered only when a check at start finds what it needs.
package io.miraria.app.hub.action.impl;

import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;

public abstract class InitHubLeafProvider<T extends DataStore, V> implements HubLeafProvider<T> {

    /** What check() found at init; null when nothing was found. */
    protected V available;

    protected abstract Object check() throws Exception;

    @SuppressWarnings("unchecked")
    @Override
    public void init() {
        try {
            available = (V) check();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
            available = null;
        }
    }

    @Override
    public boolean isApplicable(DataStoreEntryRef<T> ref) {
        return available != null;
    }
}
