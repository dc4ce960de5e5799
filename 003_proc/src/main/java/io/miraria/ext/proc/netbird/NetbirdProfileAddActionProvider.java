/*
 * Adds a "new profile" hub action to NetbirdInstallStore entries. The provider supplies the label,
 * icon and major flag, and builds an Action bound to the selected entry ref. When run, the action
 * prompts for a profile name and hands it to the install store's addProfileAndSwitch.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.AsktextAlert;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class NetbirdProfileAddActionProvider implements HubLeafProvider<NetbirdInstallStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<NetbirdInstallStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<NetbirdInstallStore> store) {
        return AppI18n.observable("addProfile");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<NetbirdInstallStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-domain-plus");
    }

    @Override
    public Class<NetbirdInstallStore> getApplicableClass() {
        return NetbirdInstallStore.class;
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("netbirdAddProfile")
    public static class Action extends StoreAction<NetbirdInstallStore> {

        /**
         * If the prompt returns empty, the method returns without touching the install store.
         * Otherwise the entered name is passed on unchanged.
         */
        @Override
        public void executeImpl() {
            var newProfile = AsktextAlert.query(AppI18n.get("netbirdProfileNameAsktext"), null);
            if (newProfile.isEmpty()) {
                return;
            }

            getRef().getStore().addProfileAndSwitch(newProfile.get());
        }
    }
}
