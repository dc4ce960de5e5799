/*
 * Provides the shared editing dialog, display, summary and search behaviour for SSH connections to
 * cloud-hosted machines, and leaves extra options, licensing and state mapping to subclasses.
 * guiDialog seeds JavaFX properties from the CloudHostStore being edited and lays them out with
 * OptionsBuilder. It then binds a lambda that rebuilds the store from those properties into the
 * caller's newValue property. stateDisplay and informationString both read the entry's persistent
 * CloudHostSshState, so both follow it as it changes. Subclasses must implement createOptions and
 * toSystemState; getLicensedFeature and getCreationCategory return null unless overridden.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.HostAddressChoice;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.BindingsHelper;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.ssh.c;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public abstract class CloudHostSshProvider extends c {

    @Override
    public boolean canConfigure() {
        return true;
    }

    /**
     * Subclass-specific options, which guiDialog places first in the dialog, ahead of the
     * connection information section.
     */
    protected abstract OptionsBuilder createOptions(DataStore store);

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The display parent is the entry that the cloud host store names as its parent. The entry
        // must hold a CloudHostStore, or the cast fails.
        var storeTyped = (CloudHostStore) store.getStore().asNeeded();
        return storeTyped.getParent().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> newValue) {
        // Fields are seeded from the value currently in newValue, not from the saved entry; store
        // is only passed on to the gateway chooser.
        var storeTyped  = (CloudHostStore) newValue.getValue().asNeeded();
        var gatewayProperty = new SimpleObjectProperty<DataStoreEntryRef<ShellStore>>(storeTyped.getGateway());
        // Locally tunnelable gateways are reached through the local machine for identity selection
        var gatewayTunneledProperty = new SimpleObjectProperty<DataStoreEntryRef<ShellStore>>();
        // subscribe runs once right away with the current gateway and again on each change, so the
        // tunneled property is filled before the identity chooser reads it. A null gateway goes
        // through the else branch and stays null.
        gatewayProperty.subscribe(s -> {
            var shell = s != null ? s.getStore() : null;
            if (shell instanceof NetworkTunnelStore tunnelStore && tunnelStore.isLocallyTunnelable()) {
                gatewayTunneledProperty.set(DataStorage.get().local().ref());
            } else {
                gatewayTunneledProperty.set(s);
            }
        });
        var addressProperty =
                new SimpleObjectProperty<HostAddress>(
                        storeTyped.getHostAddress() != null ? storeTyped.getHostAddress() : null);
        var portProperty = new SimpleObjectProperty<Integer>(storeTyped.getPort());
        var identityProperty = new SimpleObjectProperty<>(storeTyped.getIdentity());
        // A null flag in the store defaults to false, so each toggle starts unchecked rather than
        // holding an undefined value.
        var systemNotAccessible =
                new SimpleBooleanProperty(
                        storeTyped.getDontInteractWithSystem() != null
                                ? storeTyped.getDontInteractWithSystem()
                                : false);
        var jumpServer =
                new SimpleBooleanProperty(
                        storeTyped.getJumpServer() != null ? storeTyped.getJumpServer() : false);
        var x11 =
                new SimpleBooleanProperty(
                        storeTyped.getForwardX11() != null ? storeTyped.getForwardX11() : false);
        // Only the first entry of the stored additional options is shown as text; when none are
        // stored the text area starts with a null value.
        var options =
                new SimpleStringProperty(
                        storeTyped.getAdditionalOptions() != null
                                ? storeTyped.getAdditionalOptions().ce().getFirst().cj()
                                : null);
        // Address edits are written into the store's state as soon as they happen. The bind lambda
        // below builds from storeTyped and sets no address itself, so this listener is how a
        // changed address reaches the rebuilt store.
        addressProperty.addListener(
                (prop, old, n) -> {
                    storeTyped.setState(storeTyped.getState().toBuilder().address(n).build());
                });

        // Less common SSH settings, placed in the dialog's advanced block through subAdvanced at
        // the end of the layout.
        var advanced =
                new OptionsBuilder()
                        .nameAndDescription("useAsJumpServer")
                        .longDescription(DocumentationLink.SSH_JUMP_SERVERS)
                        .addToggle(jumpServer)
                        .nameAndDescription("limitedSystem")
                        .longDescription(DocumentationLink.SSH_LIMITED)
                        .addToggle(systemNotAccessible)
                        .nameAndDescription("sshForwardX11")
                        .longDescription(DocumentationLink.SSH_X11)
                        .addComp(a(x11), x11)
                        .name("sshAdditionalConfigOptions")
                        .description("sshConfigStringContentDescription")
                        .longDescription(DocumentationLink.SSH_OPTIONS)
                        .addComp(
                                new TextAreaComp(options, false)
                                        .apply(
                                                struc -> {
                                                    // The prompt only hints at the format: one option
                                                    // name and its value per line.
                                                    struc.getTextArea()
                                                            .setPromptText(
                                                                    "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                                                    struc.getTextArea().setPrefRowCount(5);
                                                }),
                                options);

        // Layout order is subclass options, then host and port (both required), gateway
        // (required), identity, and finally the advanced block.
        return new OptionsBuilder()
                .sub(this.createOptions(storeTyped))
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(new OptionsBuilder()
                        .sub(HostAddressChoice.builder()
                                .value(addressProperty)
                                .translationKey("host").allowMutation(false).build().build()).nonNull()
                        .name("port")
                        .addInteger(portProperty)
                        .nonNull())
                .name("gateway")
                .description("gatewayDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.PROXY,
                                store,
                                gatewayProperty,
                                ShellStore.class,
                                null,
                                StoreViewState.get()
                                        .getAllConnectionsCategory()),
                        gatewayProperty)
                .nonNull()
                .sub(
                        IdentityChoiceBuilder.ssh(
                                        gatewayTunneledProperty,
                                        identityProperty,
                                        true),
                        identityProperty)
                .subAdvanced(advanced)
                .bind(
                        () -> {
                            // Each rebuild starts from storeTyped.toBuilder() and overwrites only
                            // the fields the dialog controls. bind pushes the result into
                            // newValue.
                            var storeBuilder =  storeTyped.toBuilder();
                            var newStore = storeBuilder
                                    .gateway(gatewayProperty.get())
                                    .port(portProperty.get())
                                    .identity(identityProperty.get())
                                    .dontInteractWithSystem(systemNotAccessible.get())
                                    .forwardX11(x11.get())
                                    .additionalOptions(options.getValue())
                                    .jumpServer(jumpServer.get())
                                    .build();
                            return newStore;
                        },
                        newValue)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        // The summary text comes entirely from the store itself; the entry must hold a
        // CloudHostStore.
        var store = (CloudHostStore) w.getEntry().getStore().asNeeded();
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
        return List.of(CloudHostStore.class);
    }

    /**
     * Maps a non-null, provider-specific state string to a status indicator; stateDisplay handles
     * the null case before calling this.
     */
    protected abstract SystemStateComp.State toSystemState(String state);

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        return new OsLogoComp(
                w,
                BindingsHelper.map(
                        w.getPersistentState(),
                        s -> {
                            // Recomputed whenever the persistent state changes. For example, a
                            // state of null yields OTHER, and any other string goes through the
                            // subclass's toSystemState.
                            var state = ((CloudHostSshState) s).getState();
                            if (state == null) {
                                return SystemStateComp.State.OTHER;
                            }

                            return toSystemState(state);
                        }));
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var storeTyped= (CloudHostStore) store.asNeeded();
        var all = new ArrayList<String>();
        // Search terms are every address the host address offers, plus the fixed username when one
        // is set. getHostAddress and getUser are dereferenced directly, so both must be non-null
        // here.
        all.addAll(storeTyped.getHostAddress().getAvailable());
        storeTyped.getUser().getFixedUsername().ifPresent(s -> {
            all.add(s);
        });
        return all;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The binding depends on the persistent state property, so the text is rebuilt on every
        // state change. It combines the licensed feature, the OS name and the state passed through
        // DataStoreFormatter.capitalize.
        return Bindings.createStringBinding(() -> {
            var state = (CloudHostSshState) sec.getWrapper().getPersistentState().getValue();
            return new StoreStateFormat(
                                    getLicensedFeature(),
                                    state.getOsName(),
                                    DataStoreFormatter.capitalize(state.getState()))
                            .format();
        }, sec.getWrapper().getPersistentState());
    }

    protected LicensedFeature getLicensedFeature() {
        // No licensed feature by default; a subclass overrides this to attach one to the
        // information line.
        return null;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
    }
}
