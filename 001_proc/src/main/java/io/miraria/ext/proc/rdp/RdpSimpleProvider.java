/*
 * Provides the direct RDP connection type: a host given by name or by a linked host entry, a port,
 * an identity and free-form extra options, optionally reached through a gateway. When a gateway
 * other than the local machine is set, the store supports a singleton session, which launch starts
 * before reading the config and whose local port the information line shows. The information line
 * also combines user and host with the session state. The dialog rebuilds the store from its
 * properties on each edit.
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
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class RdpSimpleProvider implements DataStoreProvider, SingletonSessionStoreProvider {
    @Override
    public String getId() {
        return "rdpSimple";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpDirectStore.class);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            var store = (RdpDirectStore) entry.getStore();
            // The session is started before the config is built; sessions are supported only with
            // a non-local gateway, as checked in supportsSession.
            store.startSessionIfNeeded();
            var config = store.retrieveConfig();
            var launchConfig = store.createLaunchConnectionConfig(config);
            store.launchConfig(launchConfig, false);
        };
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return Bindings.createStringBinding(
                () -> {
                    var store = section.getWrapper().getEntry().getStore().<RdpDirectStore>asNeeded();
                    // A linked host entry takes precedence over the manual host; an empty address
                    // on that entry yields null, which drops the whole left part.
                    var tunnelHost =
                            store.getAssociatedHost() != null
                                    ? Optional.of(((HostAddressStore)store.getAssociatedHost().getStore()).getHostAddress())
                                    .filter(hostAddress -> !hostAddress.isEmpty())
                                    .map(hostAddress -> hostAddress.get())
                                    .orElse(null)
                                    : store.getHost();
                    // Only the part after a domain separator is shown
                    var userPart = store.getIdentity().unwrap().getUsername().getFixedUsername()
                            .map(username ->
                                    username.split(Pattern.quote("\\\\"), 2).length > 1
                                            ? username.split(Pattern.quote("\\\\"), 2)[1]
                                            : username.split(Pattern.quote("\\\\"), 2)[0])
                            .orElse(null);
                    // The user part comes only from a fixed username, keeping the text after the
                    // first occurrence of the quoted separator when present; e.g. user admin on
                    // host server gives admin@server, and without a fixed username just server.
                    var left = tunnelHost != null
                            ? (userPart != null ? userPart + "@" : "") + DataStoreFormatter.formatHostName(tunnelHost, Integer.MAX_VALUE)
                            : null;
                    var session = (NetworkTunnelSession) store.getSession();
                    // With a session the right part reads e.g. localhost:50123 <- :3389, the
                    // session's local port followed by the store's port.
                    var right = session != null ? "localhost:" + session.getLocalPort() + " <- :" + store.getPort() : null;
                    // Running sessions show as active, enabled ones not yet running as starting,
                    // and all others show no state.
                    var sessionState = store.isSessionRunning()
                            ? AppI18n.get("active")
                            : store.isSessionEnabled() ? AppI18n.get("starting") : null;
                    // The binding is recomputed whenever the entry's cache or the active language
                    // changes.
                    return new StoreStateFormat(List.of(), left, right, sessionState)
                            .format();
                },
                section.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        // The session toggle is not shown while the session is inactive.
        return false;
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        var rdp = store.<RdpDirectStore>asNeeded();
        // A session is offered only when a gateway is set and that gateway is not the local
        // machine entry.
        return rdp.getGateway() != null
                && !rdp.getGateway().get().equals(DataStorage.get().local());
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel browserModel, DataStoreEntry entry, BooleanProperty busy) {
        // Browser launch ignores the browser model and busy flag and runs the normal launch.
        return launch(entry);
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
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New stores start on port 3389 with the category's identity and no host.
        return RdpDirectStore.builder()
                .port(3389)
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdp_icon.svg";
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var ds = store.getStore().<RdpDirectStore>asNeeded();
        if (ds.getAssociatedHost() != null) {
            // Entries linked to a host entry are shown under it; all others appear at the top
            // level.
            return ds.getAssociatedHost().get();
        }

        return null;
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var s = store.<RdpDirectStore>asNeeded();
        // Only a manual host name is searchable; stores linked to a host entry contribute no
        // terms.
        if (s.getHost() == null) {
            return List.of();
        }

        return List.of(s.getHost());
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var cast = (RdpDirectStore) store.getValue();
        // The combo value is seeded from both the store's manual host and its linked host entry.
        var host = new SimpleObjectProperty<>(StoreComboChoiceComp.ComboValue.of(cast.getHost(), cast.getAssociatedHost()));
        var gateway = new SimpleObjectProperty<DataStoreEntryRef<NetworkTunnelStore>>(
                cast.getGateway() != null ? cast.getGateway() : DataStorage.get().local().ref().asNeeded());
        // showGateway is true when no host is chosen or the combo's reference is a
        // HostAddressGatewayStore, and it is passed to hide for the gateway row.
        var showGateway = BindingsHelper.map(host, comboValue -> {
            return comboValue == null || comboValue.getRef() instanceof HostAddressGatewayStore;
        });
        var port = new SimpleObjectProperty<>(cast.getPort());
        var additionalOptions = new SimpleStringProperty(cast.getAdditionalOptions());
        var identity = new SimpleObjectProperty<>(cast.getIdentity());
        var identityPropChoice = new IdentityChoiceBuilder(
                        identity, true, true, true, false, false, "rdpUsername", "rdpPasswordAuthentication")
                .build();
        // Host entries are labelled with their address, or null when it is empty, and the local
        // machine is excluded from the list.
        var hostcs = new StoreComboChoiceComp<HostAddressStore>(
                        st -> {
                            var address = st.getHostAddress();
                            return address != null && !address.isEmpty() ? address.get() : null;
                        },
                        entry,
                        host,
                        HostAddressStore.class,
                        st -> {
                            return !st.get().equals(DataStorage.get().local());
                        },
                        StoreViewState.get().getAllConnectionsCategory(),
                        false);
        return new OptionsBuilder()
                .nameAndDescription("rdpDirectHost")
                .addComp(hostcs, host)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                entry,
                                gateway,
                                NetworkTunnelStore.class,
                                ds -> {
                                    return !ds.get().equals(DataStorage.get().local());
                                },
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .nonNull()
                .hide(showGateway)
                .name("port")
                .description("rdpPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityPropChoice, identity)
                .nameAndDescription("rdpAdditionalOptions")
                .documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false), additionalOptions)
                .bind(
                        () -> {
                            // Host and linked entry are both read from the combo value, so
                            // clearing the combo leaves both null; every other field comes
                            // straight from its property.
                            return RdpDirectStore.builder()
                                    .host(host.get() != null
                                            ? host.get().getManualHost()
                                            : null)
                                    .associatedHost(
                                            host.get() != null ? host.get().getRef() : null)
                                    .gateway(gateway.get())
                                    .port(port.get())
                                    .identity(identity.getValue())
                                    .additionalOptions(additionalOptions.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }
}
