/*
 * Registers the store type for RDP connections reached through a tunnel on a chosen host entry,
 * instead of through a direct address. Each launch starts the singleton tunnel session if needed,
 * checks the license on the session's shell control when there is one, then retrieves, converts
 * and launches the connection config. The tunnel host entry also supplies the display parent and
 * the display name. The information line shows user, tunnel host, port, the local tunnel mapping
 * and session state. The creation dialog edits tunnel host, port, identity and extra RDP options,
 * and rebuilds the store from them on each change.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreCreationModel;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class RdpTunnelProvider implements SingletonSessionStoreProvider {

    @Override
    public String getId() {
        return "rdpTunnel";
    }

    @SuppressWarnings("unchecked")
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpTunnelStore.class);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // startSessionIfNeeded has to run before getSession, whose result is cast to
            // NetworkTunnelSession and used right away.
            var store = entry.getStore().<RdpTunnelStore>asNeeded();
            store.startSessionIfNeeded();
            // The license check runs only when the tunnel session has a shell control; without one
            // the launch goes straight on to the config.
            var session = ((NetworkTunnelSession) store.getSession()).getShellControl();
            if (session != null) {
                session.checkLicenseOrThrow();
            }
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
        var s = store.getStore().<RdpTunnelStore>asNeeded();
        // Shown under its tunnel host entry, or under the local machine when no tunnel host is
        // set.
        return s.getTunnelHost() != null ? s.getTunnelHost().get() : DataStorage.get().local();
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
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var st = (RdpTunnelStore) store.getValue();
        // Unlike the simple provider, the host here is always an entry; the chooser below lists
        // HostAddressTunnelStore entries and passes null where the other choosers pass a filter.
        var tunnelHost = new SimpleObjectProperty<>(st.getTunnelHost());
        var port = new SimpleObjectProperty<>(st.getPort());
        var additional = new SimpleStringProperty(st.getAdditionalOptions());
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        // All five boolean flags passed here are false except the first, unlike the other two
        // dialogs.
        var identityBuilder = new IdentityChoiceBuilder(
                        identity,
                        model.getSyncable(),
                        true,
                        false,
                        false,
                        false,
                        false,
                        "rdpTunnelUsername",
                        "rdpPasswordAuthentication")
                .build();

        return new OptionsBuilder()
                .nameAndDescription("rdpTunnelHost")
                .documentationLink(DocumentationLink.RDP_TUNNEL_HOST)
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                tunnelHost,
                                HostAddressTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        tunnelHost)
                .nonNull()
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityBuilder, identity)
                .nameAndDescription("rdpAdditionalOptions")
                .documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(
                        new TextAreaComp(additional, false)
                                .applyStructure(s -> {
                                    s.getTextArea()
                                            .setPromptText(
                                                    "disable wallpaper:i:1\rredirectcomports:i:0\r...\r<value_name>:<value_type>:<value>\r");
                                    s.getTextArea().setPrefRowCount(5);
                                }),
                        additional)
                .bind(
                        () -> {
                            // identity.get() and the getValue calls in the other dialogs return
                            // the same property value.
                            return RdpTunnelStore.builder()
                                    .tunnelHost(tunnelHost.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .additionalOptions(additional.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return Bindings.createStringBinding(
                () -> {
                    var store = sec.getWrapper().getEntry().getStore().<RdpTunnelStore>asNeeded();
                    // The tunnel part is the host address when the host entry is a
                    // HostAddressStore, and a question mark otherwise.
                    var tunnel = store.getTunnelHost().getStore() instanceof HostAddressStore h
                            ? h.getHostAddress().get()
                            : "?";
                    // The user may be null for this entry type, in which case the fallback is used.
                    // The domain prefix is removed as in the simple provider.
                    var username = Optional.ofNullable(store.getUser())
                            .map(s -> {
                                // With DOMAIN, two backslashes, then user, the split gives two
                                // parts and user is kept; a name with no such pair gives one part,
                                // kept whole.
                                var split = s.split("\\\\\\\\", 2);
                                return split.length > 1 ? split[1] : split[0];
                            })
                            .orElse(null);

                    // Unlike the simple provider, the address is always built: user, host srv and
                    // port 3389 give user@srv:3389, and without a user srv:3389.
                    var address = (username != null ? username + "@" : "") + DataStoreFormatter.formatHostName(tunnel, Integer.MAX_VALUE)
                            + ":" + store.getPort();
                    var session = connectionInfo(store);
                    // A stopped session shows inactive here, where RdpSimpleProvider passes no
                    // state.
                    var state = store.isSessionRunning()
                            ? AppI18n.get("active")
                            : (store.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive"));
                    return new StoreStateFormat(List.of(), address, session, state).format();
                },
                sec.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public String displayName(DataStoreEntry store) {
        var s = store.getStore().<RdpTunnelStore>asNeeded();
        // The entry takes its tunnel host entry's display name, so two tunnels on the same host
        // get the same name.
        return DataStorage.get().getStoreEntryDisplayName(s.getTunnelHost().get());
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // Defaults give port 3389 and a category identity, but no tunnel host, which the dialog
        // then asks for.
        return RdpTunnelStore.builder()
                .port(3389)
                .identity(IdentityValue.ofCategory(cat))
                .build();
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public int getOrderPriority() {
        // Priority -1 is below the 1 used by the file and simple providers.
        return -1;
    }

    /**
     * For local port 50000 and port 3389 this returns :50000 <- :3389; with no session it returns
     * the translated tunnel label, and informationString shows it as the middle status part.
     */
    protected String connectionInfo(RdpTunnelStore store) {
        var session = (NetworkTunnelSession) store.getSession();
        return session != null
                ? (":" + session.getLocalPort() + " <- :" + store.getPort())
                : AppI18n.get("tunnel");
    }
}
