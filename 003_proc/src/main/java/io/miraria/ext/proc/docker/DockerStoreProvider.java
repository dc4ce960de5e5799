/*
 * Links DockerContainerStore to the hub views. It decides whether a container entry is shown,
 * places it under its compose project or else its context, builds a read-only dialog showing host
 * and container name, and maps the stored status text to a state icon and an info line. The casts
 * assume each entry handled here holds a DockerContainerStore, the single class listed in
 * getStoreClasses.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.service.FixedServiceGroupStore;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class DockerStoreProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper entry) {
        // Shown when running is TRUE, or when the context's state has showNonRunning set;
        // Boolean.TRUE.equals treats a null running flag as not running.
        var store = entry.getEntry().getStore().asNeeded();
        var containerState =
                ((DockerContainerStore) store).getState();
        return Boolean.TRUE.equals(containerState.getRunning())
                || ((DockerComposeContextStore.DockerContextStoreState)
                                ((DockerContainerStore) store).getContext().getStore().getState())
                        .isShowNonRunning();
    }

    @Override
    public void onParentRefresh(DataStoreEntry parent) {
        // Builds the group store for this parent only as a lookup key; nothing is created if no
        // matching entry exists.
        var grouped = FixedServiceGroupStore.builder().parent(parent.ref()).build();
        var entry = DataStorage.get().getStoreEntryIfPresent(grouped, false);
        if (entry.isPresent()) {
            // Refreshing the group's children re-reads the services after the parent was
            // refreshed.
            DataStorage.get().refreshChildren(entry.get());
        }
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var store = entry.getStore().asNeeded();
        // A compose project, when present, takes precedence over the context as the parent shown
        // in the tree.
        if (((DockerContainerStore) store).getComposeProject() != null) {
            return ((DockerContainerStore) store).getComposeProject().get();
        }
        return ((DockerContainerStore) store).getContext().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var s = (DockerContainerStore) store.getValue();
        // The host choice is seeded from the context's cmd store, or null when the context or its
        // cmd is missing, and disable follows it in the builder; the container name is shown as a
        // fixed string.
        return new OptionsBuilder()
                .name("host")
                .description("dockerHostDescription")
                .addComp(
                        StoreChoiceComp.host(
                                new SimpleObjectProperty<>(
                                        s.getContext() != null
                                                        && s.getContext()
                                                                        .getStore()
                                                                        .getCmd()
                                                                != null
                                                ? s.getContext()
                                                        .getStore()
                                                        .getCmd()
                                                        .getStore()
                                                        .getHost()
                                                : null),
                                StoreViewState.get().getAllConnectionsCategory()))
                .disable()
                .name("container")
                .description("dockerContainerDescription")
                .addStaticString(s.getContainerName())
                .buildDialog();
    }

    @Override
    public String getId() {
        return "docker";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(DockerContainerStore.class);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        return new OsLogoComp(
                w,
                BindingsHelper.map(
                        w.getPersistentState(),
                        o -> {
                            var s = (ContainerStoreState) o;
                            var status = s.getContainerState();
                            // "exited" is checked first, so a status like "Exited (1) 2 minutes
                            // ago" gives FAILURE even though it contains no running text.
                            if (status != null && status.toLowerCase().contains("exited")) {
                                return SystemStateComp.State.FAILURE;
                            }

                            // Matching ignores case, so "Up 5 minutes" gives SUCCESS; a status
                            // such as "Created" or a null status falls through to OTHER.
                            if (status != null
                                    && (status.toLowerCase().contains("running")
                                            || status.toLowerCase().contains("up"))) {
                                return SystemStateComp.State.SUCCESS;
                            }

                            return SystemStateComp.State.OTHER;
                        }));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return StoreStateFormat.shellStore(
                sec,
                (ContainerStoreState s) -> {
                    // The first element is null unless shellMissing is TRUE, and the raw container
                    // status follows it.
                    var e = s.getShellMissing() != null && s.getShellMissing() ? "No shell available" : null;
                    return new String[] {e, s.getContainerState()};
                },
                null);
    }
}
