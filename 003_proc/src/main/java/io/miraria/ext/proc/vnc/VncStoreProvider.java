/*
 * Registers the "vnc" connection kind. It builds the edit dialog that produces a VncTunnelStore,
 * names entries and places them in the tree, shows a live status line, and launches an external
 * VNC viewer. Launching goes through launch, which starts the store's tunnel session if needed and
 * then hands the local endpoint and the session's shell control to ExternalVncClient. Both
 * activateAction and launchBrowser reuse launch. The dialog keeps tunnel host, port and identity
 * in separate properties, and its bound supplier rebuilds a fresh store from them.
 */
package io.miraria.ext.proc.vnc;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.app.vnc.ExternalVncClient;
import io.miraria.app.vnc.VncLaunchConfig;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class VncStoreProvider implements DataStoreProvider, SingletonSessionStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VNC;
    }

    @Override
    public int getOrderPriority() {
        return -1;
    }

    @Override
    public FailableRunnable<Exception> activateAction(DataStoreEntry entry) {
        return launch(entry);
    }

    /**
     * Returns a deferred action, so nothing happens until the caller runs it. Each run re-reads
     * the store from the entry and starts the tunnel only when it is not already running.
     */
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            VncTunnelStore vnc = entry.<VncTunnelStore>getStore().asNeeded();
            vnc.startSessionIfNeeded();
            // The shell control stays null when no session exists after the start attempt, and is
            // passed to the launch config as it is.
            var proc = vnc.getSession() != null
                    ? vnc.<NetworkTunnelSession>getSession()
                            .getShellControl()
                    : null;
            var name = DataStorage.get().getStoreEntryDisplayName(entry);
            // The viewer connects to the effective host and port, which for this store are
            // localhost and the tunnel's local port.
            ExternalVncClient.launchClient(new VncLaunchConfig(
                    name, vnc.getEffectiveHost(), vnc.getEffectivePort(), entry.ref().asNeeded(), proc));
        };
    }

    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return () -> {
            // busy is optional. When it is given, a BooleanScope on it is held for the whole
            // launch and closed by try-with-resources, even when launch throws.
            if (busy != null) {
                try (var ignored = new BooleanScope(busy).start()) {
                    launch(entry).run();
                }
            } else {
                launch(entry).run();
            }
        };
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        // Renders the tunnel host's display name followed by the entry name in parentheses. For
        // example, a tunnel host shown as "web1" and an entry named "desk" give "web1 (desk)". The
        // cast and tunnelHost.get() rely on a tunnel host being set.
        var vnc = (VncTunnelStore) entry.getStore();
        var entryName = entry.getName();
        var tunnelHost = DataStorage.get().getStoreEntryDisplayName(vnc.getTunnelHost().get());
        return tunnelHost + " (" + entryName + ")";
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
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Entries are shown beneath the shell system the tunnel belongs to, not beneath the tunnel
        // host.
        VncTunnelStore self = store.<VncTunnelStore>getStore().asNeeded();
        return self.getSystem().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        VncTunnelStore s = (VncTunnelStore) store.getValue();

        // A set system that differs from the tunnel host marks an intermediary connection. In that
        // case the tunnel host choice is disabled and the stored system is kept unchanged.
        var intermediaryConnection =
                s.getSystem() != null && !s.getSystem().equals(s.getTunnelHost());
        Property<DataStoreEntryRef<NetworkTunnelStore>> tunnelHost =
                new SimpleObjectProperty<>(s.getTunnelHost());
        Property<Integer> p = new SimpleObjectProperty<>(s.getPort());
        ObjectProperty<IdentityValue> identity = new SimpleObjectProperty<>(s.getIdentity());
        // Identity choices use the VNC-specific username and password labels.
        var identityopts = new IdentityChoiceBuilder(identity, true, false, true, false, false, "vncUsername", "vncPassword").build();
        var builder = new OptionsBuilder()
                .nameAndDescription("vncHost")
                .addComp(
                        StoreChoiceComp.other(
                                tunnelHost,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        tunnelHost)
                .nonNull()
                .disable(intermediaryConnection)
                .name("port")
                .description("vncPortDescription")
                .addInteger(p)
                .nonNull()
                .sub(identityopts, identity)
                .bind(
                        () -> {
                            // Otherwise the system follows the chosen tunnel host, but only when
                            // that host is itself a shell store. Choosing a non-shell tunnel host
                            // leaves system null, which checkComplete later rejects.
                            var sys = intermediaryConnection
                                    ? s.getSystem()
                                    : tunnelHost.getValue() != null
                                                    && tunnelHost.getValue().getStore()
                                                            instanceof ShellStore
                                            ? tunnelHost.getValue()
                                                    .get()
                                                    .ref()
                                            : null;
                            // A new immutable store is built from the current property values on
                            // every change, instead of modifying s.
                            return VncTunnelStore.builder()
                                    .tunnelHost(tunnelHost.getValue())
                                    .system(sys != null ? sys.asNeeded() : null)
                                    .port(p.getValue())
                                    .identity(identity.getValue())
                                    .build();
                        },
                        store);
        return builder.buildDialog();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The string is recomputed whenever the entry's cache or the active UI language changes.
        return Bindings.createStringBinding(
                () -> {
                    VncTunnelStore vnc = sec.getWrapper().getEntry().<VncTunnelStore>getStore().asNeeded();
                    var session = vnc.<NetworkTunnelSession>getSession();
                    // With a session, the line shows the forwarding: local port 40123 and remote
                    // port 5900 give "localhost:40123 <- :5900". Without a session, it shows only
                    // the service port.
                    var con = session != null
                            ? "localhost:" + session.getLocalPort() + " <- :" + vnc.getPort()
                            : AppI18n.get("servicePort", vnc.getPort());
                    // Running takes precedence over enabled, so a session that is enabled but not
                    // yet running reads as "starting".
                    var state = vnc.isSessionRunning()
                            ? AppI18n.get("active")
                            : (vnc.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive"));
                    return new StoreStateFormat(List.of(), con, state).format();
                },
                sec.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public String getId() {
        return "vnc";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:vnc_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // New entries default to port 5900, which getDisplay maps to display 0, and take their
        // identity from the target category.
        return VncTunnelStore.builder().tunnelHost(null).port(5900).identity(IdentityValue.ofCategory(cat)).build();
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VncTunnelStore.class);
    }
}
