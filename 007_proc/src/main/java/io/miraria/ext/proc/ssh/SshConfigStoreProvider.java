/*
 * Registers the SSH config store type with the application: its help link, creation and usage
 * categories, icon, id, default value, display parent and sync rules. guiDialog binds a shell-host
 * chooser and a config-file chooser into a fresh SshConfigFileStore on the given property.
 * isSyncable allows syncing for stores on remote hosts, and for local ones only when the file
 * lives in the data directory.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.ext.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreCreationModel;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class SshConfigStoreProvider implements CountGroupStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var st = (SshConfigFileStore) store.getStore();
        // A null host is shown under the local entry, matching the local-shell fallback used when
        // listing children.
        return st.getHost() != null ? st.getHost().get() : DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var value = (SshConfigFileStore) store.getValue();
        // A missing host defaults to the local machine so the file chooser starts enabled.
        var host = new SimpleObjectProperty<>(value.getHost() != null ? value.getHost() : DataStorage.get().local().ref());
        var configFile = new SimpleObjectProperty<>(value.getConfigFile() != null ? value.getConfigFile().toAbsoluteFilePath(null) : null);

        var choice = new StoreChoiceComp<>(model.getExistingEntry(), host, ShellStore.class, null, StoreViewState.get().getAllConnectionsCategory(), DataStoreCreationCategory.HOST);
        // Synced copies go under the data directory's "ssh" folder, named by the source file name.
        var sync = ContextualFileReferenceSync.of(DataStorage.get().getDataDir().resolve("ssh"), p -> p.getFileName().toString(), () -> false);
        return new OptionsBuilder()
                .name("configHost")
                .description("configHostDescription")
                .addComp(choice, host)
                .nonNull()
                .name("configLocation")
                .description("configLocationDescription")
                .addComp(new ContextualFileReferenceChoiceComp(
                                host,
                                configFile,
                                sync,
                                List.of(),
                                entry -> {
                                    // With no host chosen yet, no entry is accepted.
                                    if (host.get() == null) {
                                        return false;
                                    }

                                    return entry.equals(host.get().get());
                                },
                                false),
                        configFile)
                .nonNull()
                .disable(host.isNull())
                .bind(
                        () -> {
                            // A new store is built from the current host and file each time the
                            // binding supplies a value to the store property.
                            return SshConfigFileStore.builder()
                                    .host(host.get())
                                    .configFile(ContextualFileReference.of(configFile.get()))
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isSyncable(DataStoreEntry store) {
        var st = (SshConfigFileStore) store.getStore();
        // Counts as local when no host is set or the host entry is the local entry.
        var local = st.getHost() == null || st.getHost().get().equals(DataStorage.get().local());
        if (!local) {
            return true;
        }

        var file = st.getConfigFile();
        // Example: a local store pointing at a config file outside the data directory returns
        // false, while the same file kept inside the data directory returns true.
        if (file != null && file.isInDataDirectory()) {
            return true;
        }

        return false;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The default names the local host but no config file, so listing passes a null file to
        // load.
        return SshConfigFileStore.builder()
                .host(DataStorage.get().local().ref())
                .build();
    }

    @Override
    public String getId() {
        return "sshConfig";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConfigFileStore.class);
    }

    @Override
    public String getCountTranslationKey() {
        // Key used when labelling the number of child entries of this group.
        return "Host";
    }
}
