/*
 * Offers SSH config file stores to the application: their help link, category, icon, default
 * value, state badge, display parent, sync rules and child-count text. The creation dialog keeps
 * the host and file path in two properties and, through the options builder's bind step, rebuilds
 * a new SshConfigFileStore into the dialog's store property from them. The display parent and
 * default store fall back to the local machine when no host is set, matching the dialog's own
 * default. The child-count text is recomputed whenever the section's shown or total children or
 * the active language change.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class SshConfigDataStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The state badge is a fixed success property, so it shows success whatever the entry's
        // actual condition.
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

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var shellStore = store.<SshConfigFileStore>getStore();
        // A store with no host is shown under the local machine's entry, the same default that the
        // dialog and defaultStore use.
        return shellStore.getHost() != null ? shellStore.getHost().get() : DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var st = p.getValue().<SshConfigFileStore>asNeeded();

        Property<DataStoreEntryRef<ShellStore>> host = new SimpleObjectProperty<>(
                st.getHost() != null ? st.getHost() : DataStorage.get().local().ref());
        // The stored reference is turned into an absolute path with a null argument, so the path
        // is resolved without any host session; with no config file the field starts empty.
        Property<FilePath> configFile = new SimpleObjectProperty<>(st.getConfigFile() != null ? st.getConfigFile().toAbsoluteFilePath(null) : null);

        var hostChoice = new StoreChoiceComp<>(
                store,
                host,
                ShellStore.class,
                null,
                StoreViewState.get().getAllConnectionsCategory());

        // The sync helper is rooted at the data directory's ssh subfolder and names a path by its
        // last segment; the supplier passed last answers false every time.
        var sync = ContextualFileReferenceSync.of(DataStorage.get().getDataDir().resolve("ssh"), path -> path.getFileName().toString(), () -> {
            return false;
        });
        // The host row is added disabled, so the host cannot be changed here; the file chooser
        // accepts only references equal to the currently chosen host entry, and both fields must
        // be non-null before the bind step builds the store.
        return new OptionsBuilder()
                .name("configHost")
                .description("configHostDescription")
                .addComp(hostChoice, host)
                .disable()
                .nonNull()
                .name("configLocation")
                .description("configLocationDescription")
                .addComp(new ContextualFileReferenceChoiceComp(
                        host,
                        configFile,
                        sync,
                        List.of(),
                        r -> r.equals(host.getValue().get()),
                        false), configFile)
                .nonNull()
                .bind(
                        () -> SshConfigFileStore.builder()
                                .host(host.getValue())
                                .configFile(ContextualFileReference.of(configFile.getValue()))
                                .build(),
                        p)
                .buildDialog();
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isSyncable(DataStoreEntry store) {
        var op = store.<SshConfigFileStore>getStore();
        // Syncing is allowed when the host is set and is not the local machine, or when the config
        // file lives inside the data directory; a local config outside the data directory is not
        // syncable.
        return (op.getHost() != null
                && !op.getHost().get().equals(DataStorage.get().local()))
                || (op.getConfigFile() != null && op.getConfigFile().isInDataDirectory());
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return Bindings.createStringBinding(
                () -> {
                    var all = sec.getAllChildren().getList();
                    var shown = sec.getShownChildren().getList();

                    // With no visible children no text is returned, even when hidden children
                    // exist.
                    if (shown.size() == 0) {
                        return null;
                    }

                    // When some children are filtered out the count reads as shown over total, for
                    // example 3 shown of 5 gives "3/5"; with all 5 shown it is just 5.
                    var n = all.size() == shown.size() ? all.size() : shown.size() + "/" + all.size();
                    if (all.size() > 0) {
                        // Singular or plural is picked by the total child count, not by the shown
                        // count.
                        return all.size() == 1 ? AppI18n.get("hostHasConnection", n) : AppI18n.get("hostHasConnections", n);
                    } else {
                        return AppI18n.get("hostNoConnections");
                    }
                },
                sec.getShownChildren().getList(),
                sec.getAllChildren().getList(),
                AppI18n.activeLanguage());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // A new store points at the local machine and has no config file until the dialog sets
        // one.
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
}
