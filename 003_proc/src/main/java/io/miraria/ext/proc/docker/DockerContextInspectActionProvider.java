/*
 * Adds an inspect leaf action to Docker context entries. createAction only stores the entry
 * reference; when the nested Action runs, it resolves the store, gets or starts the host session,
 * asks the docker CLI to inspect the context by name and opens the returned text in a read-only
 * viewer.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FileOpener;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class DockerContextInspectActionProvider implements HubLeafProvider<DockerComposeContextStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerComposeContextStore> store) {
        // Only the entry reference is kept, so the store and session are resolved when the action
        // executes, not when the menu is built.
        return Action.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerComposeContextStore> store) {
        return AppI18n.observable("inspectContext");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerComposeContextStore> store) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
    }

    @Override
    public Class<DockerComposeContextStore> getApplicableClass() {
        return DockerComposeContextStore.class;
    }

    @Override
    public String getId() {
        // Fixed identifier under which this action is registered and looked up.
        return "inspectDockerContext";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DockerComposeContextStore> {

        @Override
        public void executeImpl() {
            var store = ref.getStore();
            // The session comes from the host behind the context's cmd store, the same chain the
            // container store uses.
            var cli = new DockerCommandView(store.getCmd().getStore().getHost().getStore().getOrStartSession());
            var inspect = cli.context().inspect(store.getName());
            // The inspect output is shown as read-only text; nothing is written back to the store.
            FileOpener.openReadOnlyString(inspect);
        }
    }
}
