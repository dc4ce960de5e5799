/*
 * Adds a hub leaf action for cloud-hosted SSH stores that copies the machine's current IP address
 * to the clipboard. The provider supplies the localized name, clipboard icon, applicable store
 * class and id "copyIp", and createAction wraps the selected entry reference in an Action. When
 * the action runs, it first forces a state refresh on the store and then copies the host address
 * read from that state.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class CloudHostSshCopyIpActionProvider implements HubLeafProvider<CloudHostSshStore<?, ?>> {
    @Override
    public AbstractAction createAction(DataStoreEntryRef<CloudHostSshStore<?, ?>> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<CloudHostSshStore<?, ?>> ref) {
        return AppI18n.observable("copyIp");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<CloudHostSshStore<?, ?>> ref) {
        return new LabelGraphic.IconGraphic("mdi2c-clipboard-list-outline");
    }

    @Override
    public Class<?> getApplicableClass() {
        return CloudHostSshStore.class;
    }

    @Override
    public String getId() {
        return "copyIp";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<CloudHostSshStore<?, ?>> {

        @Override
        public void executeImpl() {
            // Refreshing first matters because the host address is read from the store's state
            // rather than its configuration, so skipping this could copy a stale address.
            ref.getStore().refreshState(true);
            ClipboardHelper.copyText(ref.getStore().getHostAddress().get());
        }
    }
}
