// Stand-in for the host application's ShellStoreProvider: the connection type of a store that opens a shell.
package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStoreProvider;

public interface ShellStoreProvider extends DataStoreProvider {}
