/*
 * Supplies the UI behaviour for container entries. It maps the persisted container state to a
 * status icon and an information line. It shows an entry when it is running or when its install's
 * state enables non-running containers, and it nests each entry under its install entry. It builds
 * an edit dialog where host and name are read-only and only the identity can change, and the
 * dialog binding rebuilds the store from the existing name and install plus the chosen identity.
 */
package io.miraria.ext.proc.applecontainer;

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
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class AppleContainerStoreProvider implements ShellStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        var image = new OsLogoComp(
                w,
                BindingsHelper.map(w.getPersistentState(), o -> {
                    // Stopped is checked before running, so a text containing both counts as
                    // FAILURE; matching is case-insensitive substring, so Running gives SUCCESS,
                    // while a null or other text gives OTHER.
                    var s = (ContainerStoreState) o;
                    if (s.getContainerState() != null
                            && s.getContainerState().toLowerCase().contains("stopped")) {
                        return SystemStateComp.State.FAILURE;
                    }
                    if (s.getContainerState() != null
                            && s.getContainerState().toLowerCase().contains("running")) {
                        return SystemStateComp.State.SUCCESS;
                    }
                    return SystemStateComp.State.OTHER;
                }));
        return image;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // noShell is computed once from the state at call time and reused by the lambda; a null
        // shell-missing flag counts as false.
        var state = (ContainerStoreState) section.getWrapper().getPersistentState().getValue();
        var noShell = state.getShellMissing() != null && state.getShellMissing() ? "No shell available" : null;
        return StoreStateFormat.shellStore(
                section,
                (ContainerStoreState s) -> new String[] {
                    noShell, DataStoreFormatter.capitalize(s.getContainerState())
                },
                null);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.APPLE_CONTAINERS;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper e) {
        var container = (AppleContainerStore) e.getEntry().getStore().asNeeded();
        var state = (ContainerStoreState) container.getState();
        // Boolean.TRUE.equals treats a null running flag as not running.
        if (Boolean.TRUE.equals(state.getRunning())) {
            return true;
        }

        // Non-running containers are still shown when the parent install's state enables showing
        // them.
        var parent = container.getInstall().getStore();
        var parentState = (AppleContainerInstallStore.State) parent.getState();
        if (parentState.isShowNonRunning()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var cs = (AppleContainerStore) store.getStore().asNeeded();
        // The install reference's entry becomes the display parent, grouping containers beneath
        // their install.
        return cs.getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var store2 = (AppleContainerStore) p.getValue();
        // Only identity is held in an editable property; the host choice below is disabled and the
        // name is added as a static string.
        var identity = new SimpleObjectProperty<>(store2.getIdentity());
        // The bound supplier builds a fresh store from the original name and install with the
        // currently chosen identity and writes it into p.
        return new OptionsBuilder()
                .name("host")
                .description("appleContainerHostDescription")
                .addComp(StoreChoiceComp.host(
                                new SimpleObjectProperty<>(store2.getInstall().getStore().getHost()),
                                StoreViewState.get().getAllConnectionsCategory()))
                .disable()
                .name("container")
                .description("appleContainerDescription")
                .addStaticString(store2.getName())
                .sub(IdentityChoiceBuilder.container(identity), identity)
                .bind(
                        () -> AppleContainerStore.builder()
                                .name(store2.getName())
                                .install(store2.getInstall())
                                .identity(identity.getValue())
                                .build(),
                        p)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:appleContainers_icon.png";
    }

    @Override
    public String getId() {
        // Same string as the JSON type name on AppleContainerStore.
        return "appleContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AppleContainerStore.class);
    }
}
