/*
 * Provides the hub leaf that opens a container's logs in a terminal. Like the inspect action, it
 * resolves the container, its install store and the host shell session. Instead of reading the
 * output itself, it hands the follow-mode logs command to TerminalLaunch, tied to the container's
 * own entry.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class LogsActionProvider implements HubLeafProvider<AppleContainerStore> {
    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AppleContainerStore> ref) {
        return AppI18n.observable("containerLogs");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AppleContainerStore> o) {
        return new LabelGraphic.IconGraphic("mdi2v-view-list-outline");
    }

    @Override
    public Class<AppleContainerStore> getApplicableClass() {
        return AppleContainerStore.class;
    }

    @Override
    public String getId() {
        return "openAppleContainerLogs";
    }

    @SuperBuilder
    @Jacksonized
    public static class LogsAction extends StoreAction<AppleContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            AppleContainerStore container = ref.getStore();
            // The same cast chain as in the inspect action applies, and it needs an
            // AppleContainerInstallStore install with a ShellStore host.
            var subShell = ((ShellStore)
                            ((AppleContainerInstallStore) container.getInstall().getStore())
                                    .getHost()
                                    .getStore())
                    .getOrStartSession();
            var cli = new ContainerCli(subShell);
            // containerLogs calls ensureStarted on the host session before the terminal opens. The
            // command it returns is left unexecuted and passed to the terminal, and alwaysKeepOpen
            // keeps the terminal open after the stream ends.
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .command(cli.containerLogs(container.getName()))
                    .alwaysKeepOpen(true)
                    .launch();
        }
    }
}
