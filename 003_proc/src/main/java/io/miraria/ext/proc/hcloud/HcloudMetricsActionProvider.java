/*
 * Adds a leaf item to hcloud server entries that opens a terminal showing that server's metrics.
 * createAction wraps the entry reference in an Action built with the Lombok builder. When the
 * action runs, it climbs from the server to its parent context and from there to the context's
 * install store. It then gets a command view bound to the context's name and launches the metrics
 * command for the server.
 */
package io.miraria.ext.proc.hcloud;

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

public class HcloudMetricsActionProvider implements HubLeafProvider<HcloudServerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<HcloudServerStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<HcloudServerStore> ref) {
        return AppI18n.observable("metrics");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<HcloudServerStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
    }

    @Override
    public Class<HcloudServerStore> getApplicableClass() {
        return HcloudServerStore.class;
    }

    @Override
    public String getId() {
        return "hcloudMetrics";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<HcloudServerStore> {

        @Override
        public void executeImpl() throws Exception {
            // The chain assumes every link is set: server to parent context, context to install
            // store, install store to its command view.
            var parent = ref.getStore().getParent();
            var install = parent.getStore().getInstall();
            var control = install.getStore().view();
            var s = control.forContext(parent.getStore().getName());
            // The command addresses the server by name, not id, and logging is turned off for this
            // terminal launch.
            TerminalLaunch.builder()
                    .title("Metrics")
                    .entry(ref.get())
                    .command(s.serverMetrics(ref.getStore().getName()))
                    .logIfEnabled(false)
                    .launch();
        }
    }
}
