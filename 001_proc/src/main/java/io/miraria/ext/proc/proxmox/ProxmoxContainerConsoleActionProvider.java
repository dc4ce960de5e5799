/*
 * Adds a hub leaf action that opens the Proxmox console of a container in a terminal. createAction
 * binds a builder-made Action to the chosen entry. When the Action runs, it builds "pct console
 * <vmid>" on the session of the install's host store and elevates it with the Proxmox elevation
 * function. It then launches the command in a terminal titled Console and tied to the entry. The
 * license check is asked of the install store, not the container.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class ProxmoxContainerConsoleActionProvider implements HubLeafProvider<ProxmoxContainerStore> {

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxContainerStore> {

        @Override
        public void executeImpl() {
            var vm = ref.getStore();
            // The vmid is turned into a string by appending an empty string, so vmid 101 gives the
            // arguments pct console 101.
            var p = CommandBuilder.of().add("pct", "console", vm.getVmid() + "");
            // pct is a Proxmox host tool, so the command runs on the hypervisor host's session,
            // not inside the container.
            var c = vm.getInstall().getStore().getHost().getStore().getOrStartSession()
                    .command(p)
                    .elevated(ProxmoxCommands.elevationFunction());
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .title("Console")
                    .command(c)
                    .launch();
        }

        @Override
        protected void checkLicense() {
            // Licensing belongs to the Proxmox install, so the check goes to the install store and
            // not to the container.
            ref.getStore()
                    .getInstall()
                    .getStore()
                    .checkLicenseOrThrow();
        }
    }

    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return AppI18n.observable("openContainerConsole");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Override
    public Class<ProxmoxContainerStore> getApplicableClass() {
        return ProxmoxContainerStore.class;
    }

    @Override
    public String getId() {
        return "openProxmoxContainerConsole";
    }
}
