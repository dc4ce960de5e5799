/*
 * Registers the store type for direct RDP connections to a host given either as typed text or as
 * an existing host entry, optionally through a gateway. It is also a singleton session provider: a
 * session is supported only when the effective gateway needs a tunnel, and launch starts that
 * session if needed before building and launching the connection config. The information line
 * merges host, username, port, local tunnel port and session state into one binding that is
 * refreshed from the entry cache and the active language. The creation dialog edits host, port,
 * identity, gateway and extra RDP options in separate properties and rebuilds the store from all
 * of them on every change.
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
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreComboChoiceComp;
import io.miraria.app.hub.comp.StoreCreationModel;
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
import io.miraria.ext.proc.ProcStoreHelper;

import java.util.List;
import java.util.Optional;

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
    @SuppressWarnings("unchecked")
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpSimpleStore.class);
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        var s = store.<RdpSimpleStore>asNeeded();
        // With no gateway there is nothing to tunnel, so sessions exist only for gateways whose
        // store requires a tunnel; any other gateway gives false.
        return s.getEffectiveGateway() != null
                && s.getEffectiveGateway().getStore().requiresTunnel();
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        return false;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // A direct cast is used here instead of asNeeded, so an entry holding another store
            // type fails with ClassCastException when the runnable runs.
            var store = (RdpSimpleStore) entry.getStore();
            // The session is started before the config is retrieved, so any tunnel it opens is
            // already running when the next line builds and launches the config.
            store.startSessionIfNeeded();
            store.launchConfig(store.createLaunchConnectionConfig(store.retrieveConfig()), false);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel browserSession, DataStoreEntry entry, BooleanProperty busy) {
        return launch(entry);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = store.getStore().<RdpSimpleStore>asNeeded();
        // Entries linked to a host entry are shown under that host; a typed host has no associated
        // host and so no display parent.
        return s.getAssociatedHost() != null ? s.getAssociatedHost().get() : null;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdp_icon.svg";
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
    public List<String> getSearchableTerms(DataStore store) {
        var st = store.<RdpSimpleStore>asNeeded();
        // Only the typed host string is searchable; when it is null the list is empty, even if an
        // associated host is set.
        return st.getHost() == null ? List.of() : List.of(st.getHost());
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The store is read inside the lambda, so each recomputation triggered by the entry cache
        // or a language change sees the current store.
        return Bindings.createStringBinding(
                () -> {
                    var store = sec.getWrapper().getEntry().getStore().<RdpSimpleStore>asNeeded();
                    // A linked host entry takes precedence over the typed host; an empty address
                    // on that entry yields null, which drops the whole address part below.
                    var host = store.getAssociatedHost() != null
                            ? Optional.of(store.getAssociatedHost().getStore()
                                            .<HostAddressStore>asNeeded()
                                            .getHostAddress())
                                    .filter(s -> !s.isEmpty())
                                    .map(hostAddress -> hostAddress.get())
                                    .orElse(null)
                            : store.getHost();
                    // Only a fixed username is shown. The split is at the first pair of
                    // backslashes and keeps what follows, so DOMAIN, two backslashes, then user
                    // gives user, and a name without that pair is kept whole.
                    var username = store.getIdentity().unwrap().getUsername().getFixedUsername()
                            .map(s -> {
                                var split = s.split("\\\\\\\\", 2);
                                return split.length > 1 ? split[1] : split[0];
                            })
                            .orElse(null);
                    // Example: username user, host srv and port 3389 give user@srv:3389. With no
                    // username the prefix is left out, and with no host the address is null.
                    var address = host != null
                            ? (username != null ? (username + "@") : "")
                                    + DataStoreFormatter.formatHostName(host, Integer.MAX_VALUE)
                                    + ":" + store.getPort()
                            : null;
                    // With a running tunnel on local port 50000 and port 3389, this reads
                    // localhost:50000 <- :3389; with no session the cast of null is fine and the
                    // part is null.
                    var tunnel = Optional.ofNullable(
                                    (NetworkTunnelSession) store.getSession())
                            .map(
                                    networkTunnelSession ->
                                            "localhost:" + networkTunnelSession.getLocalPort() + " <- :"
                                                    + store.getPort())
                            .orElse(null);
                    // Running shows active, enabled but not yet running shows starting, and
                    // otherwise no state text is passed.
                    var state = store.isSessionRunning()
                            ? AppI18n.get("active")
                            : (store.isSessionEnabled() ? AppI18n.get("starting") : null);
                    return new StoreStateFormat(List.of(), address, tunnel, state).format();
                },
                sec.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var st = (RdpSimpleStore) store.getValue();
        // The combo value holds either the typed host or the linked host entry from the existing
        // store; bind later splits it back into host and associatedHost.
        var host = new SimpleObjectProperty<>(
                StoreComboChoiceComp.ComboValue.of(st.getHost(), st.getAssociatedHost()));
        var gateway = new SimpleObjectProperty<>(st.getGateway());
        // The gateway field is hidden when no host is chosen or the chosen entry is itself a
        // HostAddressGatewayStore; a typed host has no ref and keeps it visible. A hidden gateway
        // keeps its value and bind still writes it.
        var gatewayInactive = BindingsHelper.map(host, val -> {
            return val == null || (val.getRef() != null && val.getRef().getStore() instanceof HostAddressGatewayStore);
        });

        var port = new SimpleObjectProperty<>(st.getPort());
        var additional = new SimpleStringProperty(st.getAdditionalOptions());
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        var identityBuilder = new IdentityChoiceBuilder(
                        identity,
                        model.getSyncable(),
                        true,
                        true,
                        true,
                        false,
                        false,
                        "rdpUsername",
                        "rdpPasswordAuthentication")
                .build();
        // The label for a host entry is its host address, or null when that address is missing or
        // empty; the filter below leaves the local machine out of the list.
        var hostComp = new StoreComboChoiceComp<HostAddressStore>(
                s -> {
                    HostAddress hostAddress = s.getHostAddress();
                    if (hostAddress != null && !hostAddress.isEmpty()) {
                        return hostAddress.get();
                    }

                    return null;
                }, model.getExistingEntry(), host, HostAddressStore.class, ref -> {
                    if (ref.get().equals(DataStorage.get().local())) {
                        return false;
                    }

                    return true;
                }, StoreViewState.get().getAllConnectionsCategory(), false);
        // Gateway and additional options form their own builder, which is added below as an
        // advanced subsection.
        var gatewayBuilder = new OptionsBuilder()
                .nameAndDescription("rdpGateway")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                gateway,
                                NetworkTunnelStore.class,
                                ref -> {
                                    // As with the host chooser, the local machine is excluded, so
                                    // only other NetworkTunnelStore entries can be picked as
                                    // gateway.
                                    if (ref.get().equals(DataStorage.get().local())) {
                                        return false;
                                    }

                                    return true;
                                },
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        gateway)
                .hide(gatewayInactive)
                .nameAndDescription("rdpAdditionalOptions")
                .documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(
                        new TextAreaComp(additional, false)
                                .applyStructure(s -> {
                                    // The prompt shows the name:type:value form that each extra
                                    // option line takes.
                                    s.getTextArea()
                                            .setPromptText(
                                                    "disable wallpaper:i:1\rredirectcomports:i:0\r...\r<value_name>:<value_type>:<value>\r");
                                    s.getTextArea().setPrefRowCount(5);
                                }),
                        additional);

        // Host and port are marked nonNull; the identity and advanced builders are nested, and
        // their properties also feed the store rebuilt by bind.
        return new OptionsBuilder()
                .nameAndDescription("rdpDirectHost")
                .addComp(hostComp, host)
                .nonNull()
                .name("port")
                .description("rdpPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityBuilder, identity)
                .subAdvanced(gatewayBuilder, model.getUuid().toString())
                .bind(
                        () -> {
                            // A null combo value leaves both host and associatedHost null;
                            // otherwise each is copied from the combo value as it stands.
                            return RdpSimpleStore.builder()
                                    .host(host.get() != null ? host.get().getManualHost() : null)
                                    .associatedHost(host.get() != null ? host.get().getRef() : null)
                                    .gateway(gateway.get())
                                    .port(port.get())
                                    .identity(identity.getValue())
                                    .additionalOptions(additional.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // New stores start on port 3389, the standard RDP port, with an identity from the category
        // and a default gateway that must be a tunnel store other than the local machine.
        return RdpSimpleStore.builder()
                .port(3389)
                .identity(IdentityValue.ofCategory(cat))
                .gateway(ProcStoreHelper.findDefaultGateway(cat, entry -> {
                    return entry instanceof NetworkTunnelStore && !(entry instanceof LocalStore);
                }))
                .build();
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }
}
