// Stand-in for the host application's HubBranchProvider: a submenu of a connection's menu.
package io.miraria.app.hub.action;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

public interface HubBranchProvider<T extends DataStore> extends HubMenuItemProvider<T> {

    List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<T> ref);
}
