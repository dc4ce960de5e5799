/*
 * Shared provider logic for SSH connections to cloud hosts, whose stores are handled as
 * CloudHostSshStore and registered under the id cloudHostSsh. Subclasses supply the connection
 * options section and map their raw state strings to a display state. They may also add extra
 * options, a different identity option and a licensed feature. guiDialog turns the current store
 * into editable JavaFX properties and lays them out as a form. The form is bound so that each edit
 * rebuilds the store in the property from those values. The state logo and the information line
 * both read CloudHostState from the entry's persistent state.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ssh.AbstractSshStoreProvider;
import io.miraria.ext.proc.ssh.SshModeChoiceBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public abstract class AbstractCloudSshStoreProvider extends AbstractSshStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public boolean canConfigure() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // A store without a parent reference yields null rather than an entry.
        CloudHostSshStore nc = entry.getStore().asNeeded();
        return nc.getParent() != null ? nc.getParent().get() : null;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // s is the store as it was when the dialog opened. It seeds every property and the host
        // hide condition, and it is the object the host listener writes into.
        CloudHostSshStore s = p.getValue().asNeeded();

        var gatewayProperty = new SimpleObjectProperty<>(s.getTunnelGateway());
        // The conditional passes the address through unchanged, so a null address stays null.
        var hostProperty = new SimpleObjectProperty<>(s.getHostAddress() != null ? s.getHostAddress() : null);
        var customPortProperty = new SimpleObjectProperty<>(s.getPort());
        var identityProperty = new SimpleObjectProperty<>(s.getIdentity());
        // The Boolean fields may be null, and null is read as false because a
        // SimpleBooleanProperty cannot hold null.
        var dontInteractProperty =
                new SimpleBooleanProperty(s.getDontInteractWithSystem() != null ? s.getDontInteractWithSystem() : false);
        var x11Property = new SimpleBooleanProperty(s.getForwardX11() != null ? s.getForwardX11() : false);
        // Only the text of the first additional-options entry is loaded for editing. When the
        // options are null, the text area starts out null.
        var sshConfigProperty = new SimpleStringProperty(
                s.getAdditionalOptions() != null
                        ? s.getAdditionalOptions().getEntries().getFirst().getText()
                        : null);
        // A null flag counts as false, so ProxyJump mode is off unless it is explicitly true.
        var enforceGatewayProperty =
                new SimpleBooleanProperty(s.getUseGatewayWithProxyJump() != null && s.getUseGatewayWithProxyJump());
        // This is recomputed whenever p changes, by asking the store currently in p, not the
        // opening snapshot s.
        var supportsGateway = Bindings.createBooleanBinding(
                () -> {
                    return ((CloudHostSshStore) p.getValue()).supportsGateway();
                },
                p);
        // The result is true only when gateways are supported, a gateway is chosen and that
        // gateway's tunnel store reports requiresTunnel. It controls whether the SSH mode choice
        // is shown. For example, with no gateway selected the result is false and the mode choice
        // stays hidden.
        var requiresGateway = Bindings.createBooleanBinding(
                () -> {
                    return supportsGateway.get()
                            && gatewayProperty.get() != null
                            && (gatewayProperty
                                    .get()
                                    .<NetworkTunnelStore>getStore()
                                    .requiresTunnel());
                },
                gatewayProperty,
                supportsGateway);

        // Host changes go into the state of the snapshot store s, because the bind lambda below
        // never copies the host into the rebuilt store.
        hostProperty.addListener((c, o, n) -> {
            s.setState(s.getState().toBuilder()
                    .address((HostAddress) n)
                    .build());
        });

        // The gateway picker is offered over all connections and hidden when the current store
        // does not support gateways. The ProxyJump mode choice below it is hidden unless the
        // chosen gateway requires a tunnel.
        var gateway = new OptionsBuilder()
                .name("gateway")
                .description("gatewayDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                store,
                                gatewayProperty,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gatewayProperty)
                .hide(supportsGateway.not())
                .nameAndDescription("sshGatewayType")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(new SshModeChoiceBuilder(enforceGatewayProperty), enforceGatewayProperty)
                .hide(requiresGateway.not());

        // permissions continues the gateway chain, so the gateway fields belong to what is later
        // placed in the advanced section, together with the limited-system toggle, X11 forwarding
        // and extra SSH config text.
        var permissions = gateway.nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteractProperty)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createX11Toggle(x11Property), x11Property)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(
                        new TextAreaComp(sshConfigProperty, false).applyStructure(structure -> {
                            structure
                                    .getTextArea()
                                    .setPromptText(
                                            "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                            // The text area shows five rows.
                            structure.getTextArea().setPrefRowCount(5);
                        }),
                        sshConfigProperty);

        // The default implementation returns null, which adds no extra section.
        var additionalOptions = createAdditionalOptions(p);
        // The section order is subclass connection options, then host and port, then any extra
        // options, then identity, then the advanced section. The host and port block is hidden
        // when the opening store's address is null or equal to HostAddress.empty(). Its host
        // choice is built with allowMutation(false).
        var connection = new OptionsBuilder()
                .sub(createConnectionOptions(s))
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(new OptionsBuilder()
                        .sub(HostAddressChoice
                                .builder()
                                .value(hostProperty)
                                .translationKey("host")
                                .allowMutation(false)
                                .build()
                                .build())
                        .nonNull()
                        .hide(
                                s.getHostAddress() == null
                                        || s.getHostAddress().equals(HostAddress.empty()))
                        .name("port")
                        .addInteger(customPortProperty)
                        .nonNull());
        if (additionalOptions != null) {
            connection.sub(additionalOptions);
        }
        // This is called after the extra options so the identity field follows them. Subclasses
        // can override it to change the identity field.
        addIdentityOption(connection, p, identityProperty);
        // Gateway, permission and SSH option fields are grouped under the advanced subsection.
        connection.subAdvanced(permissions);

        // Each rebuild starts from the store currently in p through toBuilder, so fields not
        // edited here are carried over. Only gateway, port, identity, the two toggles, the options
        // text and ProxyJump mode are overwritten from the properties.
        return connection
                .bind(
                        () -> {
                            return ((CloudHostSshStore) p.getValue())
                                    .toBuilder()
                                    .gateway(gatewayProperty.get())
                                    .port(customPortProperty.get())
                                    .identity(identityProperty.get())
                                    .dontInteractWithSystem(dontInteractProperty.get())
                                    .forwardX11(x11Property.get())
                                    .additionalOptions(sshConfigProperty.getValue())
                                    .useGatewayWithProxyJump(enforceGatewayProperty.get())
                                    .build();
                        },
                        p)
                .buildDialog();
    }

    /**
     * The default adds an SSH identity choice bound to identityProperty. p is not used here and is
     * available to overrides.
     */
    protected void addIdentityOption(
            OptionsBuilder optionsBuilder, Property<DataStore> p, ObjectProperty<IdentityValue> identityProperty) {
        optionsBuilder.sub(IdentityChoiceBuilder.ssh(identityProperty, true), identityProperty);
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        CloudHostSshStore store = w.getEntry().getStore().asNeeded();
        return store.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:cloudSshHost_icon.svg";
    }

    @Override
    public String getId() {
        return "cloudHostSsh";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(CloudHostSshStore.class);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The OS logo's state follows the persistent state. A null state string shows as OTHER,
        // and any other string goes through the subclass mapping.
        return new OsLogoComp(
                w,
                BindingsHelper.map(w.getPersistentState(), o -> {
                    var state = ((CloudHostState) o).getState();
                    if (state == null) {
                        return SystemStateComp.State.OTHER;
                    }

                    return toSystemState(state);
                }));
    }

    /**
     * This receives the opening store, not a live property, so the options it builds see only the
     * initial values.
     */
    protected abstract OptionsBuilder createConnectionOptions(DataStore store);

    protected OptionsBuilder createAdditionalOptions(Property<DataStore> store) {
        return null;
    }

    /**
     * This is called only with a non-null state string, because stateDisplay handles null itself.
     */
    protected abstract SystemStateComp.State toSystemState(String state);

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // The terms collect every available address, the fixed username when one is set, and the
        // current address when it is not empty. As a result the current address can appear twice
        // in the list.
        var s = store.<CloudHostSshStore>asNeeded();
        var found = new ArrayList<String>();
        if (s.getHostAddress() != null) {
            found.addAll(s.getHostAddress().getAvailable());
        }
        s.getUser().getFixedUsername().ifPresent(s1 -> found.add(s1));
        if (s.getHostAddress() != null && !s.getHostAddress().isEmpty()) {
            found.add(s.getHostAddress().get());
        }
        return found;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The information line starts with the capitalized state string and is followed by the
        // strings from formatAdditionalInformation, in that order.
        return StoreStateFormat.shellStore(
                sec,
                (CloudHostState state) -> {
                    var stateString = DataStoreFormatter.capitalize(state.getState());
                    var additional = formatAdditionalInformation(sec, state);
                    return Stream.concat(
                                    Stream.<String>of(stateString), additional.stream())
                            .toArray(String[]::new);
                },
                getLicensedFeature());
    }

    /**
     * The default null is passed to StoreStateFormat.shellStore as the licensed feature.
     */
    protected LicensedFeature getLicensedFeature() {
        return null;
    }
}
