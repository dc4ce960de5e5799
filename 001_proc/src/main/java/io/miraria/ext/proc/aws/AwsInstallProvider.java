/*
 * Registers the "awsInstall" store type: its id, store class, sharing rules, settings dialog,
 * status display, usage category, information text and icon. In the settings dialog, a sync toggle
 * drives a read-only directory field. A bind callback rebuilds the store from the toggle into the
 * supplied property whenever the options change. An entry counts as shareable either through its
 * own sync flag or through a child profile whose sourceFromFile flag is false.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.InputGroupComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DesktopHelper;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.app.util.ThreadHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

import org.kordamp.ikonli.javafx.FontIcon;

public final class AwsInstallProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "awsInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsInstallStore.class);
    }

    @Override
    public boolean isShareableFromLocalMachine() {
        return true;
    }

    /**
     * Sync wins first; a null sync counts as off. Otherwise the entry's children are scanned. For
     * example, children with sourceFromFile true and false give true. Children with only true or
     * null flags, or that are not profiles, give false.
     */
    @Override
    public boolean isShareable(DataStoreEntry store) {
        // The cast assumes the entry holds an AwsInstallStore and throws ClassCastException for
        // any other store type.
        var typedStore = (AwsInstallStore) store.getStore();
        if (typedStore.getSync() != null && typedStore.getSync()) {
            return true;
        }

        return DataStorage.get().getStoreChildren(store).stream().anyMatch(entry -> {
            var s = entry.getStore();
            if (s instanceof AwsProfileStore p && p.getSourceFromFile() != null && !p.getSourceFromFile()) {
                return true;
            }
            return false;
        });
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var cast = (AwsInstallStore) p.getValue();

        var sync = DataStorageSyncHandler.getInstance();
        // The toggle starts from the store's current sync value, which may be null.
        var toggle = new SimpleObjectProperty<>(cast.getSync());
        var configDir = new SimpleStringProperty();
        // JavaFX subscribe also runs once with the current value, so the field is filled as soon
        // as the dialog is built. Both null and false show the parent directory of the default CLI
        // config file, and true shows the sync data location for "aws".
        toggle.subscribe(aBoolean -> {
            if (aBoolean != null && aBoolean) {
                configDir.set(
                        sync.getDataFile(Path.of("aws")).toString());
            } else {
                configDir.set(AwsCommandView.defaultConfigPath().getParent().toString());
            }
        });

        // The field is read-only, so the shown directory changes only when the toggle changes.
        var field = new TextFieldComp(configDir).apply(value -> value.setEditable(false));
        var group = new InputGroupComp(List.of(
                        field,
                        new ButtonComp(null, new FontIcon("mdi2f-folder-open-outline"), () -> {
                            // The work runs off the UI thread and creates the directory first, so
                            // the file browser always has an existing folder to open.
                            ThreadHelper.runFailableAsync(() -> {
                                var path = Path.of(configDir.getValue());
                                Files.createDirectories(path);
                                DesktopHelper.browseFile(path);
                            });
                        })))
                .setMainReference(field);

        var options = new OptionsBuilder()
                .nameAndDescription("awsInstallSync")
                .documentationLink(DocumentationLink.AWS_SYNC)
                .addToggle(toggle)
                .disable(!sync.supportsSync())
                .nameAndDescription("awsInstallLocation")
                .addComp(group)
                .bind(
                        () -> {
                            // The store is rebuilt from the toggle alone, so sync is its only
                            // state. A null toggle yields a null sync, which the store treats as
                            // off.
                            return AwsInstallStore.builder()
                                    .sync(toggle.get())
                                    .build();
                        },
                        p);

        // When syncing is enabled, register the local AWS config files as synced data files
        Runnable ex = () -> {
            if (toggle.get() == null || !toggle.get()) {
                return;
            }

            try {
                var dir = DataStorage.get().getDataDir();
                if (!Files.exists(AwsCommandView.defaultConfigPath())) {
                    Files.createFile(AwsCommandView.defaultConfigPath());
                }
                if (!Files.exists(AwsCommandView.defaultCredentialsPath())) {
                    Files.createFile(AwsCommandView.defaultCredentialsPath());
                }

                sync.addDataFile(
                        AwsCommandView.defaultConfigPath(), dir.resolve("aws", "config"), false);
                sync.addDataFile(AwsCommandView.defaultCredentialsPath(), dir.resolve("aws", "credentials"), false);
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
        };
        return new GuiDialog(options.buildComp());
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.AWS;
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The status is fixed at SUCCESS and does not depend on the wrapped entry.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The text is recomputed whenever the persistent state changes, and the cast assumes it is
        // AwsInstallStore.State. The formatter combines the "aws" license feature with the
        // recorded CLI version.
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), (s1) -> {
            var st = (AwsInstallStore.State) s1;
            var format = new StoreStateFormat(List.of(LicenseProvider.get().getFeature("aws")), st.getVersion());
            return format.format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // The icon is the same for every store of this type.
        return "proc:aws_icon.svg";
    }
}
