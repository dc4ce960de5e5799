/*
 * Supplies the SSH connection type to the application: its id, icon, help link, default values,
 * summary, search terms and edit dialog. The dialog copies each SshStore field into its own JavaFX
 * property and lays these properties out in an options form, with the gateway settings in an
 * advanced section. The form is bound so that the store property is rebuilt as a new SshStore from
 * the current property values. Its casts assume that the store passed in is an SshStore.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshStoreProvider extends DataStoreProvider2 {

    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH;
    }

    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The cast throws ClassCastException if the store has any other type.
        var st = (SshStore) store.getValue();
        var gatewayProperty = new SimpleObjectProperty<>(st.getGateway());
        var hostProperty = new SimpleObjectProperty<>(
                st.getHostAddress() != null ? st.getHostAddress() : null);
        var portProperty = new SimpleObjectProperty<>(st.getPort());
        var identityProperty = new SimpleObjectProperty<>(st.getIdentity());
        // Null Boolean fields on the store are shown as unchecked toggles.
        var dontInteractWithSystemProperty = new SimpleBooleanProperty(
                st.getDontInteractWithSystem() != null ? st.getDontInteractWithSystem() : false);
        var forwardX11Property = new SimpleBooleanProperty(
                st.getForwardX11() != null ? st.getForwardX11() : false);
        // Only the text of the first parsed host entry goes back into the text area; the store's
        // checkComplete already rejects configs with more than one entry.
        var additionalOptionsProperty = new SimpleStringProperty(
                st.getAdditionalOptions() != null
                        ? st.getAdditionalOptions()
                                .getHostEntries()
                                .getFirst()
                                .getText()
                        : null);
        var useGatewayProperty = new SimpleBooleanProperty(st.getUseGatewayWithProxyJump() != null && st.getUseGatewayWithProxyJump());

        // Recomputed whenever gatewayProperty changes; it is true only when a gateway is chosen
        // and that gateway's store reports that it requires a tunnel.
        var requiresTunnelBinding = Bindings.createBooleanBinding(() -> {
           return gatewayProperty.get() != null && gatewayProperty.get().getStore().requiresTunnel();
        }, gatewayProperty);

        // Holds the gateway picker, the connection mode choice, the limited system toggle, X11
        // forwarding and the free-form ssh options; the mode choice stays hidden unless the chosen
        // gateway requires a tunnel.
        var gatewayOptions = new OptionsBuilder()
                .name("gateway")
                .description("gatewayDescription")
                .addComp(new StoreChoiceComp<>(
                                entry,
                                gatewayProperty,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gatewayProperty)
                .nameAndDescription("sshGatewayType")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(new SshModeChoiceBuilder(useGatewayProperty), useGatewayProperty)
                .hide(requiresTunnelBinding.not())
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteractWithSystemProperty)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(forwardX11Comp(forwardX11Property), forwardX11Property)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(
                        new TextAreaComp(additionalOptionsProperty, false)
                                .applyStructure(structure -> {
                                    // Sample config lines, separated by carriage returns, appear
                                    // as prompt text while the area is empty.
                                    structure
                                            .getTextArea()
                                            .setPromptText("KexAlgorithms +diffie-hellman-group1-sha1\r" + "...\r"
                                                    + "Option1 Value1\r" + "Option2 Value2\r");
                                    // Five visible rows keep the text area compact.
                                    structure
                                            .getTextArea()
                                            .setPrefRowCount(5);
                                }),
                        additionalOptionsProperty);

        // Host and port form one required sub-form through nonNull, the identity uses the SSH
        // identity chooser, and the gateway options are added through subAdvanced.
        return new OptionsBuilder()
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(new OptionsBuilder()
                        .sub(HostAddressChoice.builder()
                                        .value(hostProperty)
                                        .translationKey("host")
                                        .allowMutation(true)
                                        .build()
                                        .build(),
                                hostProperty)
                        .nonNull()
                        .name("port")
                        .addInteger(portProperty)
                        .nonNull())
                .sub(
                        IdentityChoiceBuilder.ssh(identityProperty, true
                        ),identityProperty
                )
                .subAdvanced(gatewayOptions)
                .bind(
                        () -> {
                            // Each change rebuilds a whole new store from all the properties. The
                            // toggles pass a primitive true or false here, never null, but port
                            // and host can still be null until checkComplete catches them.
                            return SshStore.builder()
                                    .gateway(gatewayProperty.get())
                                    .host(hostProperty.get())
                                    .port(portProperty.get())
                                    .identity(identityProperty.get())
                                    .dontInteractWithSystem(
                                            dontInteractWithSystemProperty.get())
                                    .forwardX11(forwardX11Property.get())
                                    .additionalOptions(
                                            additionalOptionsProperty.getValue())
                                    .useGatewayWithProxyJump(useGatewayProperty.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    public String summaryString(StoreEntryWrapper wrapper) {
        // asNeeded casts the entry's store to SshStore; toSummary is not defined in SshStore
        // itself, so it comes from a supertype.
        var shellBacked = (SshStore) wrapper.getEntry().getStore().asNeeded();
        return shellBacked.toSummary();
    }

    public String getDisplayIconFileName(DataStore store) {
        return "proc:ssh_icon.svg";
    }

    public DataStore defaultStore(DataStoreCategory category) {
        // New stores start on port 22, with an identity derived from the category and proxy-jump
        // mode switched off; host and gateway stay null until the user fills them in.
        return SshStore.builder()
                .port(22)
                .identity(IdentityValue.ofCategory(category))
                .useGatewayWithProxyJump(false)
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
        // The terms are every available host address plus the username when the strategy has a
        // fixed one; for example, a host with two addresses and a fixed user gives three terms.
        var shell = store.<SshStore>asNeeded();
        var list = new ArrayList<String>();
        list.addAll(shell.getHostAddress().getAvailable());
        shell.getUser().getFixedUsername().ifPresent(s -> list.add(s));
        return list;
    }
}
