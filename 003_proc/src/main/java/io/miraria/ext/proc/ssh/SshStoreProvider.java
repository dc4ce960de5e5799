/*
 * Provides the "ssh" store type's editor dialog, default store, summary, icon and search terms.
 * guiDialog copies an existing SshStore into JavaFX properties, lays them out as connection,
 * gateway, identity and advanced sections, and binds a supplier that builds a new SshStore from
 * the current property values into the given store property. New entries start from defaultStore,
 * whose host is left unset for the user to fill in.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshStoreProvider extends SshBaseStoreProvider {

    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH;
    }

    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The cast assumes the property holds an SshStore.
        SshStore st = (SshStore) store.getValue();

        var proxyProperty = new SimpleObjectProperty<>(st.getProxy());
        var hostProperty = new SimpleObjectProperty<HostAddress>(
                st.getHostAddress() != null ? st.getHostAddress() : null);
        // getPort already substitutes 22, so a store without a port opens showing 22 rather than
        // an empty field.
        var portProperty = new SimpleObjectProperty<>(st.getPort());
        var identityProperty = new SimpleObjectProperty<>(st.getIdentity());
        // Null flags from older or partial stores appear as unchecked toggles.
        var dontInteractProperty = new SimpleBooleanProperty(
                st.getDontInteractWithSystem() != null ? st.getDontInteractWithSystem() : false);
        var jumpServer = new SimpleBooleanProperty(st.getJumpServer() != null ? st.getJumpServer() : false);
        var x11ForwardProperty = new SimpleBooleanProperty(st.getForwardX11() != null ? st.getForwardX11() : false);
        // This resolves to the protected getAdditionalOptions, which returns the parsed config, so
        // the text area is seeded with the body of its first host entry, or null when no options
        // are set.
        var additionalOptionsProperty = new SimpleStringProperty(st.getAdditionalOptions() != null ? st.getAdditionalOptions().getConfigEntries().getFirst().getBody() : null);

        // Advanced section: the jump server, limited system and X11 toggles, plus the free-text
        // options area, each linked to its documentation page.
        var jumpServerBuilder = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .documentationLink(DocumentationLink.SSH_JUMP_SERVERS)
                .addToggle(jumpServer)
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteractProperty)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createSessionToggle(x11ForwardProperty), x11ForwardProperty)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(new TextAreaComp(additionalOptionsProperty, false).apply(struc -> {
                    struc.getTextArea()
                            .setPromptText(
                                    "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                    // Five visible rows keep the area compact while leaving space for several
                    // option lines.
                    struc.getTextArea().setPrefRowCount(5);
                }), additionalOptionsProperty);

        // nonNull follows the host, port and gateway entries, so the dialog requires all three;
        // identity validation is delegated to the SSH identity chooser.
        return new OptionsBuilder()
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(new OptionsBuilder()
                                .sub(HostAddressChoice.builder()
                                        .value(hostProperty)
                                        .translationKey("host")
                                        .allowMutation(true)
                                        .build()
                                        .build())
                                .nonNull()
                                .name("port")
                                .addInteger(portProperty)
                                .nonNull())
                .name("gateway")
                .description("gatewayDescription")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(new StoreChoiceComp<NetworkTunnelStore>(
                        StoreChoiceComp.Mode.PROXY,
                        entry,
                        proxyProperty,
                        NetworkTunnelStore.class,
                        null,
                        StoreViewState.get().getAllConnectionsCategory()), proxyProperty)
                .nonNull()
                .sub(IdentityChoiceBuilder.ssh(identityProperty, true), identityProperty)
                .subAdvanced(jumpServerBuilder)
                .bind(
                        () -> {
                            // The supplier rebuilds the whole store on each call, so a store saved
                            // from this dialog has explicit false flags instead of nulls, and the
                            // options text is stored raw exactly as typed.
                            return SshStore.builder()
                                    .proxy(proxyProperty.get())
                                    .host(hostProperty.get())
                                    .port(portProperty.get())
                                    .identity(identityProperty.get())
                                    .dontInteractWithSystem(dontInteractProperty.get())
                                    .forwardX11(x11ForwardProperty.get())
                                    .additionalOptions(additionalOptionsProperty.getValue())
                                    .jumpServer(jumpServer.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    public String summaryString(StoreEntryWrapper wrapper) {
        // asNeeded narrows the entry's store to SshStore for the summary.
        SshStore s = wrapper.getEntry().getStore().asNeeded();
        return s.toSummary();
    }

    public String getDisplayIconFileName(DataStore store) {
        return "proc:ssh_icon.svg";
    }

    public DataStore defaultStore(DataStoreCategory category) {
        // Gateway defaults to the local machine and identity to the category's default; host stays
        // null, so checkComplete fails until a host is chosen.
        return SshStore.builder()
                .proxy(DataStorage.get().local().ref())
                .port(22)
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    public String getId() {
        return "ssh";
    }

    public List<Class<?>> getStoreClasses() {
        return List.of(SshStore.class);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // Every available address of the host is searchable, plus the username only when the
        // strategy has a fixed one.
        var st = (SshStore) store.asNeeded();
        var list = new ArrayList<String>();
        list.addAll(st.getHostAddress().getAvailable());
        st.getUser().getFixedUsername().ifPresent(s -> {
            list.add(s);
        });
        return list;
    }
}
