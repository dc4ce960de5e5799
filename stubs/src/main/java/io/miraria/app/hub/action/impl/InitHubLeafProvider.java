// Stand-in for the host application's InitHubLeafProvider: a menu action offered only when a check at start finds what it needs.
package io.miraria.app.hub.action.impl;

import io.miraria.app.action.AbstractAction;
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

    /** Builds the provider's nested Action class for the entry. */
    @Override
    public AbstractAction createAction(DataStoreEntryRef<T> ref) {
        try {
            var action = Class.forName(getClass().getName() + "$Action");
            var builder = action.getMethod("builder").invoke(null);
            var m = builder.getClass().getMethod("ref", DataStoreEntryRef.class);
            m.setAccessible(true);
            m.invoke(builder, ref);
            var build = builder.getClass().getMethod("build");
            build.setAccessible(true);
            return (AbstractAction) build.invoke(builder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No action for " + getClass().getName(), e);
        }
    }
}
