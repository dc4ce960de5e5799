/*
 * Registers the ssh config host store under the id sshConfigHost and supplies its editing dialog,
 * display parent, summary and icon. The dialog edits only the identity and the limited-system
 * flag. Config and host entry are copied unchanged from the current store, so the host block
 * itself cannot be changed here.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class SshConfigFileHostStoreProvider extends DataStoreProvider2 {

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
    }

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConfigFileHostStore.class);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Entries are shown beneath their config file entry, or with no parent when no config is
        // set.
        var asPiped = (SshConfigFileHostStore) store.getStore().asNeeded();
        return asPiped.getConfig() != null ? asPiped.getConfig().get() : null;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var ssh = (SshConfigFileHostStore) store.getValue();

        var desc = new SimpleObjectProperty<>(ssh.getIdentity());
        // An unset flag is shown as switched off.
        var terminal = new SimpleBooleanProperty(ssh.getDontInteractWithSystem() != null ? ssh.getDontInteractWithSystem() : false);

        var file = new OptionsBuilder()
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(terminal);
        // The identity choice is tied to the host the config file lives on, or to the local entry
        // when the config has none.
        var host = ssh.getConfig() != null && ((SshConfigFileStore) ssh.getConfig().getStore()).getHost() != null ? ((SshConfigFileStore) ssh.getConfig().getStore()).getHost() : DataStorage.get().local().ref();
        var desc2 = new IdentityChoiceBuilder(desc, true,false, true, true, true, "identityChoice", new ReadOnlyStringWrapper("passwordAuthentication"), new ReadOnlyObjectWrapper(host));
        var builder = new OptionsBuilder()
                .sub(desc2.build(),desc)
                .subAdvanced(file)
                .bind(() -> {
                    // The store is rebuilt from the current config and host entry plus the edited
                    // identity and flag; forwardX11 is not set, so it stays null and is derived
                    // from the host entry options.
                    return SshConfigFileHostStore.builder()
                            .config(ssh.getConfig())
                            .hostEntry(ssh.getHostEntry())
                            .identity(desc.get())
                            .dontInteractWithSystem(terminal.get())
                            .build();
                }, store);
        return builder.buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        // Casts only to ShellBackedStore, so the summary text comes from the shared base class.
        var s = (ShellBackedStore<?>) w.getEntry().getStore().asNeeded();
        return s.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public String getId() {
        return "sshConfigHost";
    }
}
