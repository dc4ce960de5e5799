/*
 * Registers RDP connections whose settings come from an existing .rdp file plus a chosen identity.
 * It supplies the creation dialog, the launch action and the listing details for them. Each launch
 * parses the file again through RdpFileStore.retrieveConfig, so edits to the file apply on the
 * next start. Whether the file lives in the app's data directory decides both the display parent
 * and whether the entry may be shared.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.Comp;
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

public final class RdpFileProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        // Opening from the file browser does the same as a normal launch, and the model and busy
        // flag go unused.
        return launch(entry);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // The file is read when the runnable runs, not when it is created.
            var store = (RdpFileStore) entry.getStore().asNeeded();
            var con = store.createLaunchConnectionConfig(store.retrieveConfig());
            store.launchConfig(con, false, true);
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var s = (RdpFileStore) store.asNeeded();
        // The absolute path is the only search term, so the entry can be found by directory or
        // file name.
        return List.of(s.getFile().toAbsoluteFilePath(null).toString());
    }

    @Override
    public String getId() {
        return "rdpFile";
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The file is never checked, so the state indicator always shows success.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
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
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var s = (RdpFileStore) entry.getStore().asNeeded();
        // Files inside the data directory get no parent, while files elsewhere are listed under
        // the local machine entry.
        return s.getFile().isInDataDirectory() ? null : DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var defaultStore = (RdpFileStore) store.getValue();
        // A store from defaultStore has no file, so in that case the field starts empty.
        var file = new SimpleObjectProperty<>(
                defaultStore.getFile() != null
                        ? defaultStore.getFile().toAbsoluteFilePath(null)
                        : null);

        var credentials = new SimpleObjectProperty<>(defaultStore.getIdentity());
        var identityBuilder = new IdentityChoiceBuilder(credentials, true, false, true, false, false, "identityChoice", "rdpPasswordAuthentication");
        var identityOptions = identityBuilder.build();

        // Maps a chosen file to the "rdp" folder of the data directory under its own file name;
        // for example, C:\x\work.rdp maps to that folder's work.rdp. The third argument always
        // supplies false.
        var toLocation = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("rdp"), path -> path.getFileName().toString(), () -> false);
        // Only files on the local machine can be chosen, because both the system property and the
        // filter accept only the local entry.
        return new OptionsBuilder()
                .nameAndDescription("rdpFileLocation")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new SimpleObjectProperty<>(DataStorage.get().local().ref()),
                                file,
                                toLocation,
                                List.of(),
                                e -> e.equals(DataStorage.get().local())),
                        file)
                .nonNull()
                .sub(identityOptions, credentials)
                .bind(
                        () -> {
                            // A new store is built from the current field values each time the
                            // bound inputs change, and nonNull keeps the file field required.
                            return RdpFileStore.builder()
                                    .file(ContextualFileReference.of(file.get()))
                                    .identity(credentials.getValue())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public boolean isShareableFromLocalMachine() {
        // Sharing is narrowed per entry by isShareable below.
        return true;
    }

    @Override
    public boolean isShareable(DataStoreEntry e) {
        var s = (RdpFileStore) e.getStore().asNeeded();
        // Only files stored in the data directory are shareable, which matches the null display
        // parent given to them above.
        return s.getFile().isInDataDirectory();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        var st = (RdpFileStore) section.getWrapper().getEntry().getStore().asNeeded();
        // Shows just the file name, for example "work.rdp" for C:\x\work.rdp.
        return new SimpleStringProperty(st.getFile().toAbsoluteFilePath(null).getFileName());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdpFile_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The file is left unset, so checkComplete rejects this store until a file is chosen in
        // the dialog.
        return RdpFileStore.builder()
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpFileStore.class);
    }
}
