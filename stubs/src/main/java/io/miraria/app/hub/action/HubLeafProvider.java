// Stand-in for the host application's HubLeafProvider: a menu action shown on entries of one store class.
package io.miraria.app.hub.action;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

public interface HubLeafProvider<T extends DataStore> extends ActionProvider {

    AbstractAction createAction(DataStoreEntryRef<T> ref);

    ObservableValue<String> getName(DataStoreEntryRef<T> ref);

    LabelGraphic getIcon(DataStoreEntryRef<T> ref);

    Class<T> getApplicableClass();
}
