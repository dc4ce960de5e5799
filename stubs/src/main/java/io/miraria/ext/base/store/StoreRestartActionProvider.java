// Stand-in for the host application's StoreRestartActionProvider: the menu action that stops an entry's store and starts it again.
package io.miraria.ext.base.store;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;

public class StoreRestartActionProvider implements HubLeafProvider<StoppableStore> {

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<StoppableStore> ref) {
        return AppI18n.observable("restart");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<StoppableStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2r-restart");
    }

    @Override
    public Class<?> getApplicableClass() {
        return StoppableStore.class;
    }

    @Override
    public boolean isApplicable(DataStoreEntryRef<StoppableStore> ref) {
        return ref.getStore() instanceof StartableStore;
    }

    @Override
    public String getId() {
        return "restart";
    }

    @SuperBuilder
    public static class Action extends StoreAction<StoppableStore> {

        @Override
        @lombok.SneakyThrows
        public void executeImpl() {
            ref.getStore().stop();
            ((StartableStore) ref.getStore()).start();
        }
    }
}
