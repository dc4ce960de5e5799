/*
 * Registers the file-based RDP store type: it launches connections by parsing the referenced file,
 * builds the edit dialog from a file chooser and an identity choice, and decides sync, display
 * parent and search terms from where the file lives. Files inside the data directory count as
 * syncable and appear at the top level, while files elsewhere appear under the local machine
 * entry. The dialog builds a fresh store from its properties on each change.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class RdpFileStoreProvider implements DataStoreProvider {
    @Override
    public String getId() {
        return "rdpFile";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpFileStore.class);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // The config is parsed inside the runnable, so each launch reads the current file
            // contents rather than contents captured when the runnable was created.
            var store = entry.getStore().<RdpFileStore>asNeeded();
            var config = store.retrieveConfig();
            var launchConfig = store.createLaunchConnectionConfig(config);
            store.launchConfig(launchConfig, false);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel browserModel, DataStoreEntry entry, BooleanProperty busy) {
        // The browser model and busy flag are not used; opening from the browser performs the same
        // launch.
        return launch(entry);
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.DESKTOP;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.DESKTOP;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        // The state shown is always success; no check of the file or the target host is made.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The default carries only the category's identity; the file stays null, so checkComplete
        // rejects the store until a file is chosen.
        return RdpFileStore.builder()
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdpFile_icon.svg";
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Only the file name is shown, e.g. a file at /home/u/work.rdp displays as work.rdp.
        var val = section.getWrapper()
                .getEntry()
                .getStore()
                .<RdpFileStore>asNeeded()
                .getFile()
                .toAbsoluteFilePath(null)
                .getFileName();
        return new SimpleStringProperty(val);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public boolean isSyncable(DataStoreEntry store) {
        var s = store.getStore().<RdpFileStore>asNeeded();
        // Only files stored inside the app's data directory are reported as syncable; a file
        // anywhere else on disk is not.
        return s.getFile().isInDataDirectory();
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var cast = (RdpFileStore) store.getValue();

        // The dialog edits an absolute path, which is wrapped back into a contextual reference
        // when the store is rebuilt.
        var path = new SimpleObjectProperty<>(
                cast.getFile() != null ? cast.getFile().toAbsoluteFilePath(null) : null);
        var identity = new SimpleObjectProperty<IdentityValue>(cast.getIdentity());
        var identityChoice = new IdentityChoiceBuilder(
                        identity, true, false, true, false, false, "identityChoice", "rdpPasswordAuthentication")
                .build();
        // The sync target is the rdp folder under the data directory, with names taken from the
        // chosen file's name.
        var sync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("rdp"),
                file -> {
                    return file.getFileName().toString();
                },
                () -> false);
        return new OptionsBuilder()
                .nameAndDescription("rdpFileLocation")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new SimpleObjectProperty<>(DataStorage.get().local().ref()),
                                path,
                                sync,
                                List.of(),
                                entry1 -> {
                                    // Only the local machine is offered as the file's system,
                                    // matching the local shell used to read the file at launch.
                                    return entry1.equals(DataStorage.get().local());
                                },
                                false),
                        path)
                .nonNull()
                .sub(identityChoice, identity)
                .bind(
                        () -> {
                            // Each edit builds a new immutable store; the path may still be null
                            // before a file is picked, and nonNull on the chooser marks that field
                            // as required.
                            return RdpFileStore.builder()
                                    .file(ContextualFileReference.of(path.get()))
                                    .identity(identity.getValue())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var ds = store.getStore().<RdpFileStore>asNeeded();
        if (ds.getFile().isInDataDirectory()) {
            // A null parent places entries whose file lives in the data directory at the top level
            // instead of under the local machine.
            return null;
        }

        return DataStorage.get().local();
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var s = store.<RdpFileStore>asNeeded();
        // The full absolute path is searchable, so both directory names and the file name match.
        return List.of(s.getFile().toAbsoluteFilePath(null).toString());
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }
}
