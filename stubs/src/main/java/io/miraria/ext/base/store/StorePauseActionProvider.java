// Stand-in for the host application's StorePauseActionProvider: the menu item that pauses the store's system (PauseableStore.pause).
package io.miraria.ext.base.store;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;

public class StorePauseActionProvider implements HubLeafProvider<PauseableStore> {

    @Override
    public String getId() {
        return "pause";
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<PauseableStore> ref) {
        return AppI18n.observable("pause");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<PauseableStore> ref) {
        return LabelGraphic.none();
    }

    @Override
    public Class<?> getApplicableClass() {
        return PauseableStore.class;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<PauseableStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @SuperBuilder
    public static class Action extends StoreAction<PauseableStore> {

        @Override
        public void executeImpl() throws Exception {
            ref.getStore().pause();
        }
    }
}
