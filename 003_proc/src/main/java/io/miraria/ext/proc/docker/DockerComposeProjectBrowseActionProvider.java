/*
 * Offers a hub action that opens the compose project's directory in the file browser. createAction
 * wraps the entry ref in an Action, and executeImpl later reads the store from that ref. It then
 * finds the host behind the context's command store and asks the default browser session to open
 * that host's file system asynchronously. A callback gives the starting directory.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class DockerComposeProjectBrowseActionProvider implements HubLeafProvider<DockerComposeProjectStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return Action.builder().ref(ref).build();
    }

    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return AppI18n.observable("browseDirectory");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2f-folder-open-outline");
    }

    @Override
    public Class<DockerComposeProjectStore> getApplicableClass() {
        return DockerComposeProjectStore.class;
    }

    @Override
    public String getId() {
        return "browseComposeProject";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DockerComposeProjectStore> {

        @Override
        public void executeImpl() {
            var store = ref.getStore();
            // This check runs before the host lookup, so a restricted project fails with the
            // restriction message and nothing is opened.
            store.throwIfRestricted();

            // The cast requires the context's command store to be a DockerCmdStore; any other type
            // throws ClassCastException here.
            var host = ((DockerCmdStore) store.getContext().getStore().getCmd().getStore()).getHost();
            // Opens the directory of the first compose file
            BrowserFullSessionModel.DEFAULT.openFileSystemAsync(host, null, fileSystemModel -> {
                // getFirst throws on an empty list, and checkComplete only proves configFiles is
                // non-null, so a project needs at least one config file for this directory to
                // resolve.
                return store.getConfigFiles().getFirst().getParent();
            }, null);
        }
    }
}
