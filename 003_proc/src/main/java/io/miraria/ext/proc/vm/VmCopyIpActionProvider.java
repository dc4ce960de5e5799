/*
 * Adds a hub action to VM entries that copies the VM's IP address to the clipboard. For stores
 * that are VmSshStore, the Action uses the effective IP, which prefers an enabled custom IP. For
 * every other store, it uses the IP recorded in the VM state. When no IP is found, nothing is
 * copied and an expected error is thrown instead.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class VmCopyIpActionProvider implements HubLeafProvider<VmStore<?>> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<VmStore<?>> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public String getId() {
        return "copyVmIp";
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VmStore<?>> store) {
        return AppI18n.observable("copyIp");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VmStore<?>> store) {
        return new LabelGraphic.IconGraphic("mdi2c-clipboard-list-outline");
    }

    @Override
    public Class<?> getApplicableClass() {
        return VmStore.class;
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<VmStore<?>> {

        @Override
        public void executeImpl() {
            // The state is cast to VmStoreState before the branch, although only the non-SSH
            // branch reads it.
            var state = (VmStoreState) ref.getStore().getState();
            String ip;
            var store = ref.getStore();
            // For an SSH store with an enabled custom IP, that IP is copied even if the state
            // holds a different one.
            if (store instanceof VmSshStore ssh) {
                ip = ssh.getEffectiveIp();
            } else {
                ip = state.getIp();
            }
            if (ip != null) {
                ClipboardHelper.copyText(ip);
            } else {
                // It is wrapped as an expected error because a VM with no known IP is a normal
                // condition, not a failure of the action itself.
                throw ErrorEventFactory.expected(new IllegalStateException("VM does not have a last known IP"));
            }
        }
    }
}
