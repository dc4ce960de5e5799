// Stand-in for the host application's CopyIpActionProvider: the menu item that copies an entry's host address; here it is printed.
package io.miraria.ext.base.host;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;

public class CopyIpActionProvider implements HubLeafProvider<HostAddressStore> {

    @Override
    public String getId() {
        return "copyIp";
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<HostAddressStore> ref) {
        return AppI18n.observable("copyIp");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<HostAddressStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2c-content-copy");
    }

    @Override
    public Class<?> getApplicableClass() {
        return HostAddressStore.class;
    }

    @SuperBuilder
    public static class Action extends StoreAction<HostAddressStore> {

        @Override
        public void executeImpl() {
            System.out.println(ref.getStore().getHostAddress().get());
        }
    }
}
