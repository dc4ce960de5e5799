/*
 * Adds a hub action for Apple container stores that runs the inspect command on the host's shell
 * session and opens the JSON result, re-indented by Jackson, in a read-only viewer. The provider
 * supplies the label, icon, applicable store class and id, while the nested Action does the work
 * when executed.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FileOpener;
import io.miraria.core.JacksonMapper;

import javafx.beans.value.ObservableValue;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class AppleContainerInspectProvider implements HubLeafProvider<AppleContainerStore> {

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AppleContainerStore> ref) {
        return AppI18n.observable("inspectContainer");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AppleContainerStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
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
            // The host shell is reached through the store's install, then that install's host,
            // cast to ShellStore; getOrStartSession supplies the session the control wraps.
            var control = new AppleContainerControl(
                ((ShellStore) store.getInstall().getStore().getHost().getStore())
                    .getOrStartSession());
            var json = control
                .inspectContainer(store.getName(), store.getContainerMachine() != null && store.getContainerMachine())
                .readStdoutOrThrow();
            // Parsing and then pretty-printing re-indents the CLI's JSON; output that is not valid
            // JSON makes readTree throw before anything opens.
            var tree = JacksonMapper.getDefault().readTree(json);
            FileOpener.openReadOnlyString(tree.toPrettyString());
        }
    }

    @Override
    public String getId() {
        return "inspectAppleContainer";
    }
}
