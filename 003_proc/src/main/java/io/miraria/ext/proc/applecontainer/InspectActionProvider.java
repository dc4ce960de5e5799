/*
 * Provides the hub leaf that shows `container inspect` output for one AppleContainerStore. The
 * action walks from the container to its install store and then to the install's host shell, and
 * gets that host's session. It runs the inspect command through ContainerCli and opens the parsed
 * JSON, pretty-printed, as read-only text.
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

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class InspectActionProvider implements HubLeafProvider<AppleContainerStore> {
    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AppleContainerStore> ref) {
        return AppI18n.observable("inspectContainer");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AppleContainerStore> o) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
    }

    @Override
    public Class<AppleContainerStore> getApplicableClass() {
        return AppleContainerStore.class;
    }

    @Override
    public String getId() {
        return "inspectAppleContainer";
    }

    @SuperBuilder
    @Jacksonized
    public static class InspectAction extends StoreAction<AppleContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            AppleContainerStore container = ref.getStore();
            // The casts require the container's install to be an AppleContainerInstallStore whose
            // host is a ShellStore. Commands run in the host's session, not inside the container.
            var subShell = ((ShellStore)
                            ((AppleContainerInstallStore) container.getInstall().getStore())
                                    .getHost()
                                    .getStore())
                    .getOrStartSession();
            var cli = new ContainerCli(subShell);
            var output = cli.inspectContainer(container.getName()).readStdoutOrThrow();
            // The output is parsed and then pretty-printed, which sets the layout of the displayed
            // JSON; output that is not valid JSON makes readTree throw, and the action fails.
            var json = JacksonMapper.getDefault().readTree(output);
            FileOpener.openReadOnlyString(json.toPrettyString());
        }
    }
}
