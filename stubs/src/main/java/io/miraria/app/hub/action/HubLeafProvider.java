// Stand-in for the host application's HubLeafProvider: a menu action shown on entries of one store class.
package io.miraria.app.hub.action;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

public interface HubLeafProvider<T extends DataStore> extends HubMenuItemProvider<T> {

    /** By default the provider's nested Action class, built for the entry. */
    @lombok.SneakyThrows
    default AbstractAction createAction(DataStoreEntryRef<T> ref) {
        var builder = Class.forName(getClass().getName() + "$Action").getMethod("builder").invoke(null);
        var ofRef = builder.getClass().getMethod("ref", DataStoreEntryRef.class);
        ofRef.setAccessible(true);
        ofRef.invoke(builder, ref);
        var build = builder.getClass().getMethod("build");
        build.setAccessible(true);
        return (AbstractAction) build.invoke(builder);
    }
}
