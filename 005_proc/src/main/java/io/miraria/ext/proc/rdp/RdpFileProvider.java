/*
 * Registers the store type for connections described by an existing RDP file, and answers the
 * application's provider queries from the RdpFileStore held in an entry. Launching reads the
 * store's config, turns it into a launch connection config and hands that back to the store. The
 * browser entry point reuses the same runnable. One test, whether the file lies in the data
 * directory, decides both where the entry is shown and whether it can be synced. The creation
 * dialog edits a file path and an identity in two properties, and rebuilds a fresh store from them
 * on each change.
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
import io.miraria.app.hub.comp.StoreCreationModel;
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
    public String getId() {
        return "rdpFile";
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpFileStore.class);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // The work is deferred into the returned runnable, so nothing is read from the entry until
        // the caller runs it. retrieveConfig must come first because the launch config is derived
        // from its result, and launchConfig always gets false here.
        return () -> {
            var store = entry.getStore().<RdpFileStore>asNeeded();
            store.launchConfig(store.createLaunchConnectionConfig(store.retrieveConfig()), false);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel browserSession, DataStoreEntry entry, BooleanProperty busy) {
        // The browser session and busy flag are ignored, so a browser launch behaves exactly like
        // launch.
        return launch(entry);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = store.getStore().<RdpFileStore>asNeeded();
        // A file inside the data directory returns null, so the entry has no display parent; a
        // file anywhere else is shown beneath the local machine entry. isSyncable uses the same
        // test.
        if (s.getFile().isInDataDirectory()) {
            return null;
        }

        return DataStorage.get().local();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdpFile_icon.svg";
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
    public List<String> getSearchableTerms(DataStore store) {
        var st = store.<RdpFileStore>asNeeded();
        // The only search term is the file's absolute path, so a search on any part of that path
        // matches, not just the file name.
        return List.of(st.getFile().toAbsoluteFilePath(null).toString());
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isSyncable(DataStoreEntry store) {
        var s = store.getStore().<RdpFileStore>asNeeded();
        // Only files kept in the data directory can be synced, even though
        // isSyncableFromLocalMachine reports true for the type as a whole.
        return s.getFile().isInDataDirectory();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        var store = sec.getWrapper().getEntry().getStore().<RdpFileStore>asNeeded();
        // Only the last path element is shown, e.g. a path ending in work.rdp shows as work.rdp;
        // the property is a plain value, not a binding, so it is fixed when created.
        var val = store.getFile().toAbsoluteFilePath(null).getFileName();
        return new SimpleStringProperty(val);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreSection sec) {
        // The state indicator is a constant SUCCESS; nothing about the file is checked to produce
        // it.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var st = (RdpFileStore) store.getValue();
        // A default store has no file yet, so the path property starts as null in that case; the
        // nonNull call below applies to this field.
        var file = new SimpleObjectProperty<>(
                st.getFile() != null ? st.getFile().toAbsoluteFilePath(null) : null);
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        // The identity builder's boolean flags are positional and differ from RdpSimpleProvider's
        // only in the second flag.
        var identityBuilder = new IdentityChoiceBuilder(
                        identity,
                        model.getSyncable(),
                        true,
                        false,
                        true,
                        false,
                        false,
                        "identityChoice",
                        "rdpPasswordAuthentication")
                .build();
        // Synced files go to the rdp subfolder of the data directory, each path mapped to its bare
        // file name; the last argument is a supplier that always returns false.
        var sync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("rdp"), p -> p.getFileName().toString(), () -> false);

        // The chooser is fixed to the local machine, and its filter accepts only the local entry,
        // so the picked path is always a local one.
        return new OptionsBuilder()
                .nameAndDescription("rdpFileLocation")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new SimpleObjectProperty<>(
                                        DataStorage.get().local().ref()),
                                file,
                                sync,
                                List.of(),
                                e -> e.equals(DataStorage.get().local()),
                                false),
                        file)
                .nonNull()
                .sub(identityBuilder, identity)
                .bind(
                        () -> {
                            // Each change in either property builds a new store, wrapping the
                            // chosen absolute path back into a ContextualFileReference like the
                            // one getFile returns.
                            return RdpFileStore.builder()
                                    .file(ContextualFileReference.of(file.get()))
                                    .identity(
                                            identity.getValue())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // Defaults carry no file, only an identity derived from the category, which is why
        // guiDialog must cope with a null file.
        return RdpFileStore.builder()
                .identity(IdentityValue.ofCategory(cat))
                .build();
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public int getOrderPriority() {
        // Shares priority 1 with RdpSimpleProvider, while RdpTunnelProvider uses -1.
        return 1;
    }
}
