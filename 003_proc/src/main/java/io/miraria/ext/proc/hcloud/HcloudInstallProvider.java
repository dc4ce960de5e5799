/*
 * Provides the UI and metadata for `HcloudInstallStore` entries: help link, icon, group category,
 * a fixed success state and an info line. `guiDialog` lets the user choose the CLI config file
 * from the local machine and rebuilds the store from that choice, keeping the existing host.
 * `isShareable` and `informationString` read the store's config file and its persisted CLI
 * version.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FilePath;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class HcloudInstallProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HCLOUD;
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // The state badge is always success and does not look at the wrapper.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        HcloudInstallStore value = p.getValue().asNeeded();
        // The initial selection is the stored config file resolved to an absolute path with a null
        // context. It is null when no config file is set.
        SimpleObjectProperty<FilePath> file = new SimpleObjectProperty<>(value.getConfigFile() != null ? value.getConfigFile().toAbsoluteFilePath(null) : null);

        // File sync rooted at the data directory. The name lambda ignores the source path, so
        // every synced file is named `hcloud-config.toml`.
        var fileSync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir(), path -> "hcloud-config.toml", () -> false);
        // The file host is fixed to the local entry, and the filter accepts only the local entry.
        // The CLI's default config path is offered as a previous choice.
        var fileComp = new ContextualFileReferenceChoiceComp(
                new ReadOnlyObjectWrapper<>(DataStorage.get().local().ref()),
                file,
                fileSync,
                List.of(ContextualFileReferenceChoiceComp.PreviousFileReference.of(FilePath.of(HcloudCommandView.getConfigPath()))),
                d -> d.equals(DataStorage.get().local()));

        var builder = new OptionsBuilder()
                .nameAndDescription("hcloudConfigFile")
                .addComp(fileComp, file)
                .bind(
                        () -> {
                            // Each binding update builds a new store from the current file
                            // selection and the original host. The host cannot be edited in this
                            // dialog.
                            return HcloudInstallStore.builder()
                                    .host(value.getHost())
                                    .configFile(ContextualFileReference.of(file.get()))
                                    .build();
                        },
                        p);
        return builder.buildDialog();
    }

    @Override
    public boolean isShareable(DataStoreEntry store) {
        HcloudInstallStore value = store.getStore().asNeeded();
        // Shareable only when a config file is set and it lies in the data directory. A null
        // config file, or one outside that directory, gives false.
        if (value.getConfigFile() != null && value.getConfigFile().isInDataDirectory()) {
            return true;
        }

        return false;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return BindingsHelper.map(section.getWrapper().getPersistentState(), o -> {
            // The cast assumes the persistent state is the install `State`, whose version is
            // written by `HcloudInstallStore.listChildren`. Before the first listing the version
            // may still be unset.
            var value = (HcloudInstallStore.State) o;
            return new StoreStateFormat(List.of(LicenseProvider.get().getFeature("hcloud")), value.getVersion()).format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hetzner_icon.svg";
    }

    @Override
    public String getId() {
        // Same string as the `@JsonTypeName` on `HcloudInstallStore`.
        return "hcloudInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HcloudInstallStore.class);
    }
}
