/*
 * Attaches a terminal to a VM's serial console on its host. The action builds a shell command that
 * first prints a note that a serial port must be configured, then runs "qm terminal" with the VM
 * id. It runs that command through the host's shell session with the configured elevation, and
 * launches it in a terminal titled "Serial".
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ProxmoxVmSerialConsoleActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public String getId() {
        return "openProxmoxVmSerialConsole";
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return AppI18n.observable("serialConsole");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public boolean requiresValidStore() {
        // Offered even for invalid VM stores, since the command only needs the VM id and the host
        // session.
        return false;
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        public void executeImpl() throws Exception {
            var vm = (ProxmoxVmStore) ref.getStore();
            // The echo and the concatenation operator are lambdas so they are resolved against the
            // host shell's own dialect; the note is printed first so it stays visible above the
            // console output.
            var command = CommandBuilder.of()
                    .add(shell -> shell.getShellDialect()
                            .getEchoCommand(
                                    "The serial console requires the serial port to be configured. For more information, see https://pve.proxmox.com/wiki/Serial_Terminal",
                                    false))
                    .add(shell -> shell.getShellDialect().getConcatenationOperator())
                    .add("qm", "terminal", vm.getVmid() + "");
            // The host session is reused or started, and the whole command runs with the elevation
            // from ProxmoxCommands.elevationFunction, since the console is opened on the host.
            var cc = ((ShellStore) ((ProxmoxStore) vm.getInstall().getStore()).getHost().getStore())
                    .getOrStartSession()
                    .command(command)
                    .elevated(ProxmoxCommands.elevationFunction());
            // The terminal is tied to the VM entry while the command itself runs on the host.
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .title("Serial")
                    .command(cc)
                    .launch();
        }

        @Override
        protected void checkLicense() {
            // As in the other VM actions, the license check goes through the install store's
            // checkLicenseOrThrow.
            var store = (ProxmoxVmStore) ref.getStore();
            ((ProxmoxStore) store.getInstall().getStore()).checkLicenseOrThrow();
        }
    }
}
