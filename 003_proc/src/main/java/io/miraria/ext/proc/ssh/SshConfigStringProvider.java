/*
 * Provides the connection type that is defined by pasting raw SSH config text. The dialog copies
 * every field of the current SshConnectionStore into its own property, lays out controls bound to
 * those properties, and rebuilds a new store from all of them whenever one changes. A separate
 * string binding re-parses the stored content to preview which host entry will be used, and hides
 * that row when nothing applies.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshConfigStringProvider extends SshBaseStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CUSTOM;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // Nullable Boolean flags are read as false, so stores saved without them open with both
        // toggles off.
        var st = (SshConnectionStore) p.getValue();
        var gateway = new SimpleObjectProperty<>(st.getGateway());
        var configString = new SimpleStringProperty(st.getContent());
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        var dontInteract = new SimpleBooleanProperty(st.getDontInteractWithSystem() != null ? st.getDontInteractWithSystem() : false);
        var jumpServer =
                new SimpleBooleanProperty(st.getJumpServer() != null ? st.getJumpServer() : false);

        // These two toggles are grouped separately and attached later through subAdvanced.
        var options = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .documentationLink(DocumentationLink.SSH_JUMP_SERVERS)
                .addToggle(jumpServer)
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteract);

        // Recomputed whenever p changes, which happens after each edit because the bind step below
        // writes a new store into p. Unparsable content is caught and yields null rather than an
        // error.
        var bind = Bindings.createStringBinding(
                () -> {
                    var v = (SshConnectionStore) p.getValue();
                    if (v == null) {
                        return null;
                    }

                    try {
                        var conf = SshConfig.parse(v.getContent());
                        // Only when the parsed config has more than two entries is the first host
                        // entry's name shown. Otherwise the result is null and the row is hidden.
                        if (conf.getConfigEntries().size() > 2) {
                            return conf.getConfigEntries().getFirst().getName();
                        }
                    } catch (Exception ex) {
                        return null;
                    }

                    return null;
                },
                p);

        return new OptionsBuilder()
                .name("sshConfigStringContent")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_CUSTOM)
                .addComp(
                        new IntegratedTextAreaComp(configString, false, "config", new ReadOnlyStringWrapper(null))
                                .apply(c -> {
                                    // Each prompt line ends in an escaped \r followed by a line
                                    // continuation, so in the text block the lines are separated
                                    // by carriage returns rather than newlines.
                                    c.getTextArea()
                                            .setPromptText(
                                                    """
                                                    User myusername\r\
                                                    HostName localhost\r\
                                                    Port 22\r\
                                                    ...\r\
                                                    Option1 Value1\r\
                                                    Option2 Value2\r\
                                                    """);
                                    c.getTextArea().setPrefRowCount(7);
                                }),
                        configString)
                .nonNull()
                .nameAndDescription("sshConfigStringSelected")
                .documentationLink(DocumentationLink.SSH_CUSTOM_ORDER)
                .addStaticString(bind)
                .hide(bind.isNull())
                .name("gateway")
                .description("gatewayDescription")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(
                        new StoreChoiceComp(
                                StoreChoiceComp.Mode.HOST,
                                store,
                                gateway,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .nonNull()
                .sub(IdentityChoiceBuilder.ssh(identity, false), identity)
                .subAdvanced(options)
                .bind(
                        () -> {
                            // Every field of the new store comes from the dialog properties, so
                            // the Boolean flags are always stored as non-null after editing.
                            return SshConnectionStore.builder()
                                    .gateway(gateway.get())
                                    .content(configString.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteract.get())
                                    .jumpServer(jumpServer.get())
                                    .build();
                        },
                        p)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper c) {
        var store = (SshConnectionStore) c.getEntry().getStore().asNeeded();
        return store.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    /**
     * New stores start with the local machine as gateway and an identity derived from the category
     * they are created in, while the content is left empty.
     */
    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        return SshConnectionStore.builder()
                .gateway(DataStorage.get().local().ref())
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public String getId() {
        return "sshConfigString";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConnectionStore.class);
    }
}
