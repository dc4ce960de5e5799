// Stand-in for the host application's HubLeafProvider: a menu action shown on entries of one store class.
package io.miraria.app.hub.action;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

public interface HubLeafProvider<T extends DataStore> extends HubMenuItemProvider<T> {

    AbstractAction createAction(DataStoreEntryRef<T> ref);
}
