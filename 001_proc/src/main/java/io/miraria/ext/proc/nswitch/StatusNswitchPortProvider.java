/*
 * Provides a hub action on a single port that opens a PortStatusModal for the selected entry.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Implements only HubLeafProvider, not BatchHubProvider, unlike the shutdown action.
 */
public final class StatusNswitchPortProvider implements HubLeafProvider<NswitchPortStore> {

    @Override
    public StoreActionCategory getCategory() {
        return StoreActionCategory.CUSTOM;
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<NswitchPortStore> store) {
        return AppI18n.observable("showStatus");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<NswitchPortStore> store) {
        return new LabelGraphic.IconGraphic("mdi2m-magnify-expand");
    }

    @Override
    public Class<?> getApplicableClass() {
        return NswitchPortStore.class;
    }

    @SuperBuilder(builderMethodName = "builder")
    @Jacksonized
    public static class Action extends StoreAction<NswitchPortStore> {

        @Override
        public void executeImpl() {
            // The modal receives the entry reference rather than the resolved store, and no
            // license check is made on this path.
            new PortStatusModal(ref).show();
        }
    }

    @Override
    public String getId() {
        // Must stay distinct from the other port action ids, such as "shutDownNswitchPort".
        return "statusNswitchPort";
    }
}
