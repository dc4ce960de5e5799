/*
 * Adds a hub action that shows a compose project's logs in a terminal. createAction wraps the
 * entry ref in an Action. executeImpl checks the restriction and then gets a shell session on the
 * host of the context's command store, starting one if needed. It scopes a DockerCommandView to
 * the context name and the project's config files and asks it for the logs command. That command
 * is handed to TerminalLaunch together with this entry, rather than run in this method.
 */
package io.miraria.ext.proc.docker;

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

public final class DockerComposeProjectLogsActionProvider implements HubLeafProvider<DockerComposeProjectStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return AppI18n.observable("containerLogs");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2v-view-list-outline");
    }

    @Override
    public Class<DockerComposeProjectStore> getApplicableClass() {
        return DockerComposeProjectStore.class;
    }

    @Override
    public String getId() {
        // This id belongs to this action alone, so anything looking actions up by id
        // can tell this one apart from others.
        return "composeProjectLogs";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DockerComposeProjectStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            store.throwIfRestricted();

            var cmdStore = store.getContext().getStore().getCmd().getStore();
            // getOrStartSession either reuses the host's session or starts one, so this action
            // works even when no shell is open yet.
            var session = cmdStore.getHost().getStore().getOrStartSession();
            var control = new DockerCommandView(session)
                    .composeFiles(store.getContext().getStore().getName(), store.getConfigFiles());
            // logs() only builds the command here, and the terminal launch below runs it.
            var command = control.logs();

            TerminalLaunch.builder()
                    .alwaysKeepOpen(true)
                    .entry(ref.get())
                    .title("Logs")
                    .command(command)
                    .launch();
        }
    }
}
