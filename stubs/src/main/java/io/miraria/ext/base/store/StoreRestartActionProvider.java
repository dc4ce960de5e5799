// Stand-in for the host application's StoreRestartActionProvider: the menu item that stops, then starts an entry that can do both.
package io.miraria.ext.base.store;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.SneakyThrows;
import lombok.experimental.SuperBuilder;

public class StoreRestartActionProvider implements HubLeafProvider<StoppableStore> {

    @Override
    public String getId() {
        return "restartStore";
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<StoppableStore> ref) {
        return AppI18n.observable("restartStore");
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
    public AbstractAction createAction(DataStoreEntryRef<StoppableStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @SuperBuilder
    public static class Action extends StoreAction<StoppableStore> {

        @SneakyThrows
        @Override
        public void executeImpl() {
            ref.getStore().stop();
            ((StartableStore) ref.getStore()).start();
        }
    }
}
