/*
 * Provides the connection type for an SSH config file on the local machine, shown as a group entry
 * whose child connections are the hosts in that file. The edit dialog keeps the chosen path in a
 * property and rebuilds an SshConfigFileStore from it on every change, writing the result back
 * into the dialog's store property. The information string counts the group's children from the
 * section's lists. Sharing is allowed only for files kept inside the application data directory.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.core.AppI18n;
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

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class SshConfigHostProvider2 implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    /**
     * The status indicator is fixed at SUCCESS and does not depend on the wrapper, so a config
     * file entry never shows a failed or unknown state.
     */
    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    /**
     * Config file groups always hang under the local machine entry, whatever store is passed in.
     */
    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        return DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // The dialog edits an existing SshConfigFileStore, so the cast assumes the property
        // already holds one. A null config file leaves the path property empty, which the nonNull
        // check below then rejects.
        var st = (SshConfigFileStore) p.getValue();
        var prop = new SimpleObjectProperty<>(
                st.getConfigFile() != null ? st.getConfigFile().toAbsoluteFilePath(null) : null);

        // Files that the chooser syncs into the data directory go into its "ssh" folder and keep
        // their original file name.
        var fileStorage = DataStorage.get().getDataDir().resolve("ssh");
        var sync = ContextualFileReferenceSync.of(
                fileStorage,
                f -> f.getFileName().toString(),
                () -> false);

        // The chooser is tied to the local machine both as its file system reference and through
        // the filter, which accepts only the local entry. After nonNull, each change of prop
        // rebuilds the store from the current path and writes it into p.
        return new OptionsBuilder()
                .name("configLocation")
                .description("configLocationDescription")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new SimpleObjectProperty<>(DataStorage.get().local().ref()),
                                prop,
                                sync,
                                List.of(),
                                e -> e.equals(DataStorage.get().local())),
                        prop)
                .nonNull()
                .bind(
                        () -> {
                            return SshConfigFileStore.builder()
                                    .configFile(ContextualFileReference.of(prop.get()))
                                    .build();
                        },
                        p)
                .buildDialog();
    }

    @Override
    public boolean isShareableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isShareable(DataStoreEntry store) {
        // A config file counts as shareable only when it lives in the data directory, since a path
        // elsewhere on this machine would not be present on another one. A store without a file is
        // never shareable.
        var st = (SshConfigFileStore) store.getStore();
        var path = st.getConfigFile();
        return path != null && path.isInDataDirectory();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The binding depends on both child lists and on the active language, so the text updates
        // when children are filtered, added or removed, or when the language changes.
        var store = (SshConfigFileStore) section.getWrapper().getEntry().getStore().asNeeded();
        return Bindings.createStringBinding(
                () -> {
                    var total = section.getAllChildren().getList();
                    var merge = section.getShownChildren().getList();
                    // With no visible children no text is shown at all.
                    if (merge.size() == 0) {
                        return null;
                    }

                    // When filtering hides some children the count becomes a "shown/total" string.
                    // For example, 2 shown of 5 gives "2/5", while 5 of 5 gives the number 5.
                    var count = total.size() == merge.size() ? total.size() : merge.size() + "/" + total.size();

                    if (total.size() > 0) {
                        // The singular key is used only when exactly one child exists, and the
                        // choice depends on the total rather than the shown count.
                        if (total.size() == 1) {
                            return AppI18n.get("hostHasConnection", count);
                        } else {
                            return AppI18n.get("hostHasConnections", count);
                        }
                    } else {
                        return AppI18n.get("hostNoConnections");
                    }
                },
                section.getShownChildren().getList(),
                section.getAllChildren().getList(),
                AppI18n.activeLanguage());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The default store has no config file set, so the dialog starts with an empty path.
        var builder = SshConfigFileStore.builder();
        return builder.build();
    }

    @Override
    public String getId() {
        return "sshConfig";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConfigFileStore.class);
    }
}
