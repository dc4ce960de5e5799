// Stand-in for the host application's StorePauseActionProvider: the menu action that pauses an entry's store.
package io.miraria.ext.base.store;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;

public class StorePauseActionProvider implements HubLeafProvider<PauseableStore> {

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<PauseableStore> ref) {
        return AppI18n.observable("pause");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<PauseableStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2p-pause");
    }

    @Override
    public Class<?> getApplicableClass() {
        return PauseableStore.class;
    }

    @Override
    public String getId() {
        return "pause";
    }

    @SuperBuilder
    public static class Action extends StoreAction<PauseableStore> {

        @Override
        public void executeImpl() throws Exception {
            ref.getStore().pause();
        }
    }
}
