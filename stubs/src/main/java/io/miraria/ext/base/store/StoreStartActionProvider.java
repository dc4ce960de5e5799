// Stand-in for the host application's StoreStartActionProvider: the menu item that runs start of a StartableStore entry.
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

public class StoreStartActionProvider implements HubLeafProvider<StartableStore> {

    @Override
    public String getId() {
        return "startStore";
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<StartableStore> ref) {
        return AppI18n.observable("startStore");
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
    public AbstractAction createAction(DataStoreEntryRef<StartableStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @SuperBuilder
    public static class Action extends StoreAction<StartableStore> {

        @SneakyThrows
        @Override
        public void executeImpl() {
            ref.getStore().start();
        }
    }
}
