/*
 * Opens a terminal running the VM's monitor command on demand. The action checks the install's
 * license, then launches a terminal titled "Monitor" for the VM entry with the command the VM
 * store builds.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ProxmoxVmMonitorActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public String getId() {
        // This id identifies the monitor action; other code may look it up by this exact string.
        return "monitorProxmoxVm";
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return AppI18n.observable("monitorVm");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2c-calendar-text");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public boolean requiresValidStore() {
        // The action stays available for invalid VM stores; the monitor command comes from the VM
        // store itself.
        return false;
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        public void executeImpl() throws Exception {
            // The license is checked here as well as in checkLicense, so a license failure throws
            // before any terminal is launched.
            var store = (ProxmoxVmStore) ref.getStore();
            ((ProxmoxStore) store.getInstall().getStore()).checkLicenseOrThrow();
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .title("Monitor")
                    .command(store.monitorCommand())
                    .launch();
        }

        @Override
        protected void checkLicense() {
            var store = (ProxmoxVmStore) ref.getStore();
            ((ProxmoxStore) store.getInstall().getStore()).checkLicenseOrThrow();
        }
    }
}
