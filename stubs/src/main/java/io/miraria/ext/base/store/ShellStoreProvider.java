// Stand-in for the host application's ShellStoreProvider: the connection type of a store that opens a shell.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStoreProvider;

public interface ShellStoreProvider extends DataStoreProvider {

    /** No state shown by default. */
    @Override
    default io.miraria.app.comp.Comp<?> stateDisplay(io.miraria.app.hub.comp.StoreEntryWrapper w) {
        return null;
    }
}
