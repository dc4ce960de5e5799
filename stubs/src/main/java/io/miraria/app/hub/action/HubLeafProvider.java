// Stand-in for the host application's HubLeafProvider: a menu action shown on entries of one store class.
package io.miraria.app.hub.action;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

public interface HubLeafProvider<T extends DataStore> extends HubMenuItemProvider<T> {

    /** By default the provider's nested StoreAction class, built for the entry. */
    default AbstractAction createAction(DataStoreEntryRef<T> ref) {
        for (var c : getClass().getDeclaredClasses()) {
            if (StoreAction.class.isAssignableFrom(c)) {
                try {
                    var builder = c.getMethod("builder").invoke(null);
                    var m = builder.getClass().getMethod("ref", DataStoreEntryRef.class);
                    m.setAccessible(true);
                    m.invoke(builder, ref);
                    var build = builder.getClass().getMethod("build");
                    build.setAccessible(true);
                    return (AbstractAction) build.invoke(builder);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new UnsupportedOperationException("No action in " + getClass().getName());
    }
}
