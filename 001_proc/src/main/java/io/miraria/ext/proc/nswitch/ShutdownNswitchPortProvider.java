/*
 * Provides a hub action that powers off switch ports, both per entry and as a batch. The nested
 * Action resolves the port from its reference and calls shutdown, which checks the license, sends
 * the power-off and refreshes the group. Confirmation is forced only for trunk ports.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.BatchHubProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ShutdownNswitchPortProvider
        implements BatchHubProvider<NswitchPortStore>, HubLeafProvider<NswitchPortStore> {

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
        // Both name overloads use the same key and icon, so the single-entry and batch forms of
        // the action look the same.
        return AppI18n.observable("shutdownPort");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<NswitchPortStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-power-off");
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
            NswitchPortStore store = ref.getStore();
            // A license failure or switch error thrown here propagates out of the action.
            store.shutdown();
        }

        // Shutting down a trunk port may cut off other VLANs, so always ask first
        @Override
        public boolean forceConfirmation() {
            NswitchPortStore store = ref.getStore();
            // The match is exact and case-sensitive, so "Trunk" or a null VLAN does not force
            // confirmation and falls back to the default behavior.
            return "trunk".equals(store.getState().getVlan());
        }
    }

    @Override
    public String getId() {
        return "shutDownNswitchPort";
    }

    @Override
    public ObservableValue<String> getName() {
        return AppI18n.observable("shutdownPort");
    }

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2p-power-off");
    }

    @Override
    public boolean requiresValidStore() {
        return true;
    }

    @Override
    public boolean isApplicable(DataStoreEntryRef<NswitchPortStore> o) {
        // Every port qualifies, whatever its status or VLAN.
        return true;
    }
}
