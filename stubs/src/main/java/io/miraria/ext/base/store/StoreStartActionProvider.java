// Stand-in for the host application's StoreStartActionProvider: the menu action that starts an entry's store.
package io.miraria.ext.base.store;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;

public class StoreStartActionProvider implements HubLeafProvider<StartableStore> {

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<StartableStore> ref) {
        return AppI18n.observable("start");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<StartableStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2p-play");
    }

    @Override
    public Class<?> getApplicableClass() {
        return StartableStore.class;
    }

    @Override
    public String getId() {
        return "start";
    }

    @SuperBuilder
    public static class Action extends StoreAction<StartableStore> {

        @Override
        @lombok.SneakyThrows
        public void executeImpl() {
            ref.getStore().start();
        }
    }
}
