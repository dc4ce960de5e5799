/*
 * Registers the direct VNC connection type: how a VncDirectStore is summarised in the connection
 * list, edited in a dialog, created with defaults and launched. Launching always goes through
 * launch, which starts the store's tunnel session if one is needed and then hands the effective
 * host and port to the external VNC client; activateAction and launchBrowser both reuse it. The
 * edit dialog keeps separate properties for host, gateway, port and identity and binds a store
 * built from them back into the supplied store property.
 */
package io.miraria.ext.proc.vnc;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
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
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.app.vnc.ExternalVncClient;
import io.miraria.app.vnc.VncLaunchConfig;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class VncDirectProvider implements DataStoreProvider, SingletonSessionStoreProvider {

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The binding is recomputed when the section's cache or the active language changes; for
        // example, a tunnel on local port 50123 to port 5900 shows as "localhost:50123 <- :5900"
        // next to the user and host.
        return Bindings.createStringBinding(
                () -> {
                    var store = sec.getWrapper().getEntry().getStore().<VncDirectStore>asNeeded();
                    // A linked host entry takes precedence over the typed host, so the line shows
                    // the linked entry's current address.
                    var host =
                            store.getAssociatedHost() != null
                                    ? store.getAssociatedHost()
                                            .getStore()
                                            .getHostAddress()
                                            .get()
                                    : store.getHost();
                    var ident = store.getIdentity().unwrap();
                    var username = ident.getUsername().getFixedUsername();
                    var userString = username.isPresent() ? username.get() + "@" : "";
                    var hostString = DataStoreFormatter.formatHostName(host, Integer.MAX_VALUE);

                    var session = store.getSession();
                    var portFw = session != null ? "localhost:" + session.getLocalPort() + " <- :" + store.getPort() : null;
                    // Running is checked before enabled, so an enabled session that is not yet
                    // running reads as starting, and a disabled one gets no label.
                    var activeFormat = store.isSessionRunning() ? AppI18n.get("active") : store.isSessionEnabled() ? AppI18n.get("starting") : null;
                    return new StoreStateFormat(List.of(), userString + hostString, portFw, activeFormat).format();
                },
                sec.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        var vnc = store.<VncDirectStore>asNeeded();
        // A tunnel session is offered only when an effective gateway exists and that gateway is
        // not the local machine.
        return vnc.getGateway() != null && !vnc.getGateway().get().equals(DataStorage.get().local());
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        return false;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VNC;
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // Stores linked to a host entry are shown under that entry; typed hosts have no display
        // parent.
        var store = entry.getStore().<VncDirectStore>asNeeded();
        if (store.getAssociatedHost() == null) {
            return null;
        }

        return store.getAssociatedHost().get();
    }

    @Override
    public FailableRunnable<Exception> activateAction(DataStoreEntry store) {
        return launch(store);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry in) {
        // Nothing happens until the runnable is run; startSessionIfNeeded must come first because
        // the effective host and port switch to localhost and the tunnel's local port only once a
        // session exists.
        return () -> {
            var store = in.getStore().<VncDirectStore>asNeeded();
            store.startSessionIfNeeded();

            var name = DataStorage.get().getStoreEntryDisplayName(in);
            ExternalVncClient.launchClient(new VncLaunchConfig(
                    name, store.getEffectiveHost(), store.getEffectivePort(), in.ref().asNeeded(), null));
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return () -> {
            if (busy != null) {
                // The busy property is wrapped in a scope that try-with-resources closes even if
                // the launch throws.
                try (var b = new BooleanScope(busy).start()) {
                    launch(entry).run();
                }
            } else {
                launch(entry).run();
            }
        };
    }

    @Override
    public String displayName(DataStoreEntry in) {
        return in.getName();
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
        var vnc = (VncDirectStore) store.getValue();
        // The combined host value holds either the typed host or the linked host reference, so one
        // picker edits both fields.
        var host = new SimpleObjectProperty<>(StoreComboChoiceComp.ComboValue.of(vnc.getHost(), vnc.getAssociatedHost()));
        // Without a saved gateway the local machine's entry is preselected so the required gateway
        // field starts filled.
        var gateway = new SimpleObjectProperty<>(
                vnc.getGateway() != null
                        ? vnc.getGateway()
                        : DataStorage.get().local().ref().<NetworkTunnelStore>asNeeded());

        // True when no host is chosen or a linked host entry is chosen; it hides the gateway field
        // below, since a linked host can supply its own gateway.
        var dynamicHostPort = BindingsHelper.map(host, v -> v == null || v.getRef() != null);
        var port = new SimpleObjectProperty<>(vnc.getPort());

        var identity = new SimpleObjectProperty<>(vnc.getIdentity());
        var identityBuilder = new IdentityChoiceBuilder(
                        identity, true, false, true, false, false, "vncUsername", "vncPassword")
                .build();

        // Host choices are host-address stores other than the local machine, each shown by its
        // current address.
        var hostComp = new StoreComboChoiceComp<>(
                hostStore -> hostStore.getHostAddress().get(),
                entry,
                host,
                HostAddressStore.class,
                other -> !other.get().equals(DataStorage.get().local()),
                StoreViewState.get().getAllConnectionsCategory());
        var proxyComp = new StoreChoiceComp<>(
                StoreChoiceComp.Mode.PROXY,
                entry,
                gateway,
                NetworkTunnelStore.class,
                other -> !other.get().equals(DataStorage.get().local()),
                StoreViewState.get().getAllConnectionsCategory());

        // The bind supplier splits the combined host value back into host and associatedHost; with
        // nothing chosen both become null, which checkComplete on the store then rejects.
        return new OptionsBuilder()
                .nameAndDescription("vncDirectHost")
                .addComp(hostComp, host)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(proxyComp, gateway)
                .nonNull()
                .hide(dynamicHostPort)
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityBuilder, identity)
                .nonNull()
                .bind(
                        () -> VncDirectStore.builder()
                                .host(host.get() != null ? host.get().getManualHost() : null)
                                .associatedHost(host.get() != null ? host.get().getRef() : null)
                                .gateway(gateway.get())
                                .port(port.get())
                                .identity(identity.get())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:vnc_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New entries start on port 5900 with an identity taken from the target category; host and
        // gateway stay unset until the dialog fills them.
        return VncDirectStore.builder()
                .port(5900)
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public String getId() {
        return "vncDirect";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VncDirectStore.class);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var ta = store.<VncDirectStore>asNeeded();
        // Only a typed host is searchable; stores linked to a host entry return no terms.
        if (ta.getHost() == null) {
            return List.of();
        }
        return List.of(ta.getHost());
    }
}
