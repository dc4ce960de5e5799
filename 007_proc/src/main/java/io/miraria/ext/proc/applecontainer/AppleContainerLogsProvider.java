/*
 * Adds a hub action for Apple container stores that opens a terminal following the container's or
 * machine's logs, run through the host's shell session. The provider supplies label, icon, store
 * class and id, while the nested Action builds the logs command and passes it to TerminalLaunch.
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

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class AppleContainerLogsProvider implements HubLeafProvider<AppleContainerStore> {

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AppleContainerStore> ref) {
        return AppI18n.observable("containerLogs");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AppleContainerStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2v-view-list-outline");
    }

    @Override
    public Class<AppleContainerStore> getApplicableClass() {
        return AppleContainerStore.class;
    }

    @SuperBuilder
    @Jacksonized
    @Getter
    public static class Action extends StoreAction<AppleContainerStore> {

        @Override
        public void executeImpl() {
            var store = ref.getStore();
            // As in the inspect action, the control wraps the host session, reached through the
            // install's host store cast to ShellStore.
            var control = new AppleContainerControl(
                ((ShellStore) store.getInstall().getStore().getHost().getStore())
                    .getOrStartSession());


            // The logs command is given to the terminal unexecuted, so it runs there with its
            // follow flag. A null containerMachine counts as false and picks the container
            // variant, and pauseOnExit is set for the launch.
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .command(
                            control.containerLogs(store.getName(), store.getContainerMachine() != null && store.getContainerMachine())).pauseOnExit(true).launch();
        }
    }

    @Override
    public String getId() {
        return "openAppleContainerLogs";
    }
}
