// Stand-in for the host application's HubMenuItemProvider: one entry (action or submenu) of a connection's menu.
package io.miraria.app.hub.action;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

public interface HubMenuItemProvider<T extends DataStore> extends ActionProvider {

    ObservableValue<String> getName(DataStoreEntryRef<T> ref);

    LabelGraphic getIcon(DataStoreEntryRef<T> ref);

    /** The store class whose entries show this item. */
    Class<?> getApplicableClass();

    /** Whether the item is shown on the entry itself rather than in its menu. */
    default boolean isMajor() {
        return false;
    }

    default boolean isApplicable(DataStoreEntryRef<T> ref) {
        return true;
    }
}
