/*
 * Adds a major branch titled with the "dockerContextActions" text and a Docker icon to the menu of
 * Docker context entries, grouping actions that act on the context as a whole. Its children are
 * built anew on each call.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import javafx.beans.value.ObservableValue;

public class DockerContextBranchProvider implements HubBranchProvider<DockerComposeContextStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerComposeContextStore> store) {
        return AppI18n.observable("dockerContextActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerComposeContextStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-docker");
    }

    @Override
    public Class<DockerComposeContextStore> getApplicableClass() {
        return DockerComposeContextStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DockerComposeContextStore> store) {
        // The inspect action is the only entry under this branch.
        return List.of(new DockerContextInspectActionProvider());
    }
}
