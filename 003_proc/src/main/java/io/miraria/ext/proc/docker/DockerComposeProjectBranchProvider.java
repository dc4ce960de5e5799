/*
 * Groups the lifecycle actions of a compose project under one major hub branch that has a
 * translated name and a Docker icon. getChildren gives the providers for start, stop, pause,
 * restart and the project's logs.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class DockerComposeProjectBranchProvider implements HubBranchProvider<DockerComposeProjectStore> {

    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return AppI18n.observable("containerActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2d-docker");
    }

    @Override
    public Class<DockerComposeProjectStore> getApplicableClass() {
        return DockerComposeProjectStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DockerComposeProjectStore> leaf) {
        // A new immutable List.of is built on each call, so the five child providers come back in
        // this fixed order and callers cannot add to or remove from the list.
        return List.of(new StoreStartActionProvider(), new StoreStopActionProvider(), new StorePauseActionProvider(), new StoreRestartActionProvider(), new DockerComposeProjectLogsActionProvider());
    }
}
