/*
 * Provides direct RDP connections to a host given either as a typed address or as an existing host
 * entry, optionally reached through a gateway tunnel. Launching starts the tunnel session when
 * needed and then hands the store's built config to the RDP launcher. The creation dialog keeps
 * host, gateway, port, identity and extra options in properties, and rebuilds an RdpDirectStore
 * from them on each change. informationString shows the target, the tunnel ports and the session
 * state in the entry list.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreComboChoiceComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class RdpSimpleProvider implements DataStoreProvider, SingletonSessionStoreProvider {

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        // Opening from the file browser simply performs the normal launch.
        return launch(entry);
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        // A tunnel session is supported only when a gateway other than the local machine is set.
        // With no gateway, or the local one, no session is used.
        var s = (RdpDirectStore) store.asNeeded();
        if (s.getGateway() != null
                && !s.getGateway().get().equals(DataStorage.get().local())) {
            return true;
        }

        return false;
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        // The session toggle is hidden while the session is inactive.
        return false;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The binding is recomputed when the entry's cache or the active language changes, so the
        // session fields update as the tunnel starts or stops.
        return Bindings.createStringBinding(
                () -> {
                    var store = (RdpDirectStore)
                            section.getWrapper().getEntry().getStore().asNeeded();
                    // A linked host entry supplies its address, and that store is expected to be a
                    // HostAddressGatewayStore. Otherwise the typed host string is used.
                    var host = store.getAssociatedHost() != null
                            ? ((HostAddressGatewayStore) store.getAssociatedHost().getStore())
                                    .getHostAddress()
                                    .get()
                            : store.getHost();
                    var fixedUsername = store.getIdentity()
                            .unwrap()
                            .getUsername()
                            .getFixedUsername();
                    var user = fixedUsername.isPresent() ? fixedUsername.get() + "@" : "";
                    var full = user + DataStoreFormatter.formatHostName(host, Integer.MAX_VALUE);
                    var session = (NetworkTunnelSession) store.getSession();
                    // With a tunnel on local port 50000 and a store port of 3389, this reads
                    // "localhost:50000 <- :3389". Without a session the field is null.
                    var sess = session != null ? "localhost:" + session.getLocalPort() + " <- :" + store.getPort() : null;
                    // A running session shows "active", an enabled but not yet running one shows
                    // "starting", and otherwise no state is shown.
                    var state = store.isSessionRunning()
                            ? AppI18n.get("active")
                            : store.isSessionEnabled() ? AppI18n.get("starting") : null;

                    return new StoreStateFormat(List.of(), full, sess, state).format();
                },
                section.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            var store = (RdpDirectStore) entry.getStore();
            // The session is started first, so a gateway tunnel is already running when the config
            // is built and launched.
            store.startSessionIfNeeded();

            var con = store.createLaunchConnectionConfig(store.retrieveConfig());
            store.launchConfig(con, false, true);
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var s = (RdpDirectStore) store.asNeeded();
        // Only a typed host is searchable, so entries linked to a host entry contribute no terms.
        if (s.getHost() == null) {
            return List.of();
        }

        return List.of(s.getHost());
    }

    @Override
    public String getId() {
        return "rdpSimple";
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.DESKTOP;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.DESKTOP;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var defaultStore = (RdpDirectStore) store.getValue();
        // The combo value holds either a typed host string or a reference to a host entry, both
        // taken from the existing store.
        var host = new SimpleObjectProperty<>(StoreComboChoiceComp.ComboValue.of(
                defaultStore.getHost(), defaultStore.getAssociatedHost()));
        // Without a stored gateway the local machine is preselected, which supportsSession treats
        // as having no tunnel.
        var selectedGateway = new SimpleObjectProperty<>(
                defaultStore.getGateway() != null ? defaultStore.getGateway() : DataStorage.get().local().ref().<NetworkTunnelStore>asNeeded());
        // True when no host is chosen or a host entry is referenced. This hides the gateway field
        // below, so a gateway can be picked only for a typed host.
        var isManualHost = BindingsHelper.map(
                host, v -> v == null || v.getRef() != null);

        var port = new SimpleObjectProperty<>(defaultStore.getPort());
        var additionalOptions = new SimpleStringProperty(defaultStore.getAdditionalOptions());
        var credentials = new SimpleObjectProperty<>(defaultStore.getIdentity());
        var identityBuilder = new IdentityChoiceBuilder(credentials, true, true, true, false, false, "rdpUsername", "rdpPasswordAuthentication");
        var identityOptions = identityBuilder.build();

        // The local machine is excluded from the gateway list, so the preselected local default is
        // not one of the offered choices.
        var gatewayChoice = new StoreChoiceComp<>(
                StoreChoiceComp.Mode.PROXY,
                entry,
                selectedGateway,
                NetworkTunnelStore.class,
                ref -> !ref.get().equals(DataStorage.get().local()),
                StoreViewState.get().getAllConnectionsCategory());

        // Host entries are labelled by their address in the combo, and the local machine cannot be
        // chosen as a target.
        var hostChoice = new StoreComboChoiceComp<HostAddressStore>(s-> s.getHostAddress().get(), entry, host, HostAddressStore.class, ref -> {
            return !ref.get().equals(DataStorage.get().local());
        }, StoreViewState.get().getAllConnectionsCategory());

        return new OptionsBuilder()
                .nameAndDescription("rdpDirectHost")
                .addComp(hostChoice, host)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(gatewayChoice, selectedGateway)
                .nonNull()
                .hide(isManualHost)
                .name("port")
                .description("rdpPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityOptions, credentials)
                .nameAndDescription("rdpAdditionalOptions")
                .documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false), additionalOptions)
                .bind(
                        () -> {
                            // Both host and associatedHost come from the same combo value, and
                            // both are null when nothing is chosen. The gateway is stored even
                            // while its field is hidden.
                            return RdpDirectStore.builder()
                                    .host(host.get() != null ? host.get().getManualHost() : null)
                                    .associatedHost(host.get() != null ? host.get().getRef() : null)
                                    .gateway(selectedGateway.get())
                                    .port(port.get())
                                    .identity(credentials.getValue())
                                    .additionalOptions(additionalOptions.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var store = (RdpDirectStore) entry.getStore().asNeeded();
        // Direct connections are listed under their linked host entry, and typed hosts have no
        // display parent.
        return store.getAssociatedHost() != null ? store.getAssociatedHost().get() : null;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdp_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New stores default to the local machine as gateway, meaning no tunnel, and to the
        // standard RDP port 3389.
        return RdpDirectStore.builder()
                .gateway(DataStorage.get().local().ref())
                .port(3389)
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpDirectStore.class);
    }
}
