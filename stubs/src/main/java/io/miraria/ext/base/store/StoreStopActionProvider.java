// Stand-in for the host application's StoreStopActionProvider: the menu action that stops an entry's store.
package io.miraria.ext.base.store;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;

public class StoreStopActionProvider implements HubLeafProvider<StoppableStore> {

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<StoppableStore> ref) {
        return AppI18n.observable("stop");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<StoppableStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2s-stop");
    }

    @Override
    public Class<?> getApplicableClass() {
        return StoppableStore.class;
    }

    @Override
    public String getId() {
        return "stop";
    }

    @SuperBuilder
    public static class Action extends StoreAction<StoppableStore> {

        @Override
        @lombok.SneakyThrows
        public void executeImpl() {
            ref.getStore().stop();
        }
    }
}
