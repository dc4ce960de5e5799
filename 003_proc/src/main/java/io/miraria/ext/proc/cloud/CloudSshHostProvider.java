/*
 * Base provider for cloud-managed hosts that are reached over SSH. It turns a stored host into an
 * edit dialog whose fields start as JavaFX properties seeded from the store and are then bound
 * back into a rebuilt store. Subclasses supply the cloud-specific connection options and the
 * mapping from the cloud's state string to a display state. Status text, the logo, search terms
 * and the tree parent are all derived from the same CloudHostSshStore and its
 * CloudHostSshStoreState.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.ssh.SshBaseStoreProvider;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public abstract class CloudSshHostProvider extends SshBaseStoreProvider {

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
        // The entry must hold a CloudHostSshStore. The displayed parent is the entry that the
        // store's parent reference resolves to, so the host appears under its cloud hierarchy
        // rather than under its own entry.
        var store = (CloudHostSshStore) entry.getStore().asNeeded();
        var parent = store.getParent();
        return parent.get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var st = (CloudHostSshStore) store.getValue().asNeeded();
        var gateway = new SimpleObjectProperty<DataStoreEntryRef<NetworkTunnelStore>>(st.getGateway());
        var host = new SimpleObjectProperty<>(st.getHostAddress() != null ? st.getHostAddress() : null);
        var port = new SimpleObjectProperty<>(st.getPort());
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        // Null Boolean settings in the store start as unchecked toggles, and they are written back
        // as explicit false values when the dialog binds.
        var dontInteract = new SimpleBooleanProperty(st.getDontInteractWithSystem() != null
                ? st.getDontInteractWithSystem()
                : false);
        var jumpServer = new SimpleBooleanProperty(st.getJumpServer() != null ? st.getJumpServer() : false);
        var forwardX11 = new SimpleBooleanProperty(st.getForwardX11() != null ? st.getForwardX11() : false);
        // Read straight from the field rather than through a getter; null is passed through
        // unchanged.
        var additionalOptions = new SimpleStringProperty(st.additionalOptions);
        // Keep the address in the stored state in sync with the edited host
        host.addListener((observable, oldValue, newValue) -> {
            // The bind lambda below sets no host. An edited host is therefore recorded here by
            // replacing the store's state with a copy whose address is the new value.
            st.setState(((CloudHostSshStoreState) st.getState()).toBuilder().address(newValue).build());
        });

        // Holds the less common toggles and the raw SSH option text, which are attached to the
        // main dialog through subAdvanced.
        var configBuilder = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .documentationLink(DocumentationLink.SSH_JUMP_SERVERS)
                .addToggle(jumpServer)
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteract)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createSessionToggle(forwardX11), forwardX11)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false)
                        .apply(textAreaComp -> {
                            // The prompt shows the expected format, with one option and its value
                            // per line and lines separated by carriage returns.
                            textAreaComp
                                    .getTextArea()
                                    .setPromptText(
                                            "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                            textAreaComp.getTextArea().setPrefRowCount(5);
                        }),
                        additionalOptions);
        // Subclass connection options come first, then the host and port, then the gateway and
        // identity. The host choice does not allow mutation, and both the host and the port are
        // marked non-null.
        return new OptionsBuilder()
                .sub(connectionOptions(st))
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(new OptionsBuilder()
                        .sub(HostAddressChoice.builder()
                                .value(host)
                                .translationKey("host")
                                .allowMutation(false)
                                .build()
                                .build())
                        .nonNull()
                        .name("port")
                        .addInteger(port)
                        .nonNull())
                .name("gateway")
                .description("gatewayDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.PROXY,
                                entry,
                                gateway,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .nonNull()
                .sub(IdentityChoiceBuilder.ssh(identity, true), identity)
                .subAdvanced(configBuilder)
                .bind(
                        () -> {
                            // Builds a new store from st and overrides only the fields edited in
                            // this dialog, so every other property keeps st's value.
                            return st.toBuilder()
                                    .gateway(gateway.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteract.get())
                                    .forwardX11(forwardX11.get())
                                    .additionalOptions(additionalOptions.getValue())
                                    .jumpServer(jumpServer.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        // The wrapped entry must hold a CloudHostSshStore, and its own summary text is used
        // unchanged.
        var st = (CloudHostSshStore) wrapper.getEntry().getStore().asNeeded();
        return st.toSummary();
    }

    protected abstract OptionsBuilder connectionOptions(DataStore store);

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:cloudSshHost_icon.svg";
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return StoreStateFormat.shellStore(
                sec,
                cloudChildSshStoreState -> {
                    // The cloud state string is shown capitalized as the only item in the
                    // information line; a host whose state subclass is not CloudHostSshStoreState
                    // makes this cast fail.
                    var stateDisplay = DataStoreFormatter.capitalize(
                            ((CloudHostSshStoreState) cloudChildSshStoreState).getState());
                    return new String[] {stateDisplay};
                },
                getLicensedFeature());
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
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The logo follows the persistent state. A null state string maps to OTHER, and any other
        // value is translated by the subclass, so mapState never receives null.
        var mapped = BindingsHelper.map(w.getPersistentState(), s -> {
            var string = ((CloudHostSshStoreState) s).getState();
            if (string == null) {
                return SystemStateComp.State.OTHER;
            }
            return mapState(string);
        });
        return new OsLogoComp(w, mapped);
    }

    protected abstract SystemStateComp.State mapState(String string);

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // The host address and the user must both be non-null here. Terms are every available
        // address plus the fixed username when one is set, for example two addresses and one
        // username give three terms.
        var shellStore = (CloudHostSshStore) store.asNeeded();
        var values = new ArrayList<String>();
        values.addAll(shellStore.getHostAddress().getAvailable());
        shellStore.getUser().getFixedUsername().ifPresent(s -> {
            values.add(s);
        });
        return values;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
    }

    /**
     * The default of null is passed into the information line; subclasses can override it to
     * attach a licensed feature.
     */
    protected LicensedFeature getLicensedFeature() {
        return null;
    }
}
