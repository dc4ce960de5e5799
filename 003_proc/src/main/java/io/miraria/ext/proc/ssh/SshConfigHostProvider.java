/*
 * Gives the UI what it needs for host stores read from SSH config files. It places each host under
 * its config-file entry in the display and builds an edit dialog for the identity and two advanced
 * toggles. It also supplies the summary, icon, id and help link. It offers no creation category,
 * so these stores come from listing a config file rather than being created directly.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class SshConfigHostProvider extends SshBaseStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The display parent is the config-file entry that the host store references, so hosts
        // appear nested under their file.
        var s = (SshConfigHostStore) store.getStore().asNeeded();
        return s.getConfig().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry existing, Property<DataStore> store) {
        // The dialog edits JavaFX property copies of the current values; null Boolean fields start
        // unchecked.
        var st = (SshConfigHostStore) store.getValue();
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        var dontInteract = new SimpleBooleanProperty(st.getDontInteractWithSystem() != null ? st.getDontInteractWithSystem() : false);
        var jumpServer = new SimpleBooleanProperty(st.getJumpServer() != null ? st.getJumpServer() : false);

        var advanced = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .documentationLink(DocumentationLink.SSH_JUMP_SERVERS)
                .addToggle(jumpServer)
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteract);

        // The identity chooser appears as a sub-form and the jump-server and limited-system
        // toggles go into the advanced section.
        return new OptionsBuilder()
                .sub(IdentityChoiceBuilder.ssh(identity, false), identity)
                .subAdvanced(advanced)
                .bind(
                        () -> {
                            // Each rebuild keeps the config reference and host block and takes the
                            // rest from the properties. Unchecked toggles become false, not null,
                            // so a later merge keeps them over the newer listing's values.
                            // forwardX11 is not set here and stays null.
                            return SshConfigHostStore.builder()
                                    .config(st.getConfig())
                                    .hostEntry(st.getHostEntry())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteract.get())
                                    .jumpServer(jumpServer.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper store) {
        var s = (SshConfigHostStore)
                store.getEntry().getStore().asNeeded();
        // The summary text comes from the host store itself.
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

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        // This is the only store class this provider handles.
        return List.of(SshConfigHostStore.class);
    }
}
