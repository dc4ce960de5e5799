/*
 * Registers the tunneled RDP connection type with the application. It supplies the editing form,
 * the default store, status text, search terms and display parent for RdpTunnelStore entries, and
 * it launches them. Launching goes through the store: the store's tunnel session is started first,
 * because the RDP config it builds reads the session's local port. Only then is the config created
 * and launched. The browser launch path reuses the same runnable.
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
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public class RdpTunnelProvider implements SingletonSessionStoreProvider {

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // Nothing happens until the returned runnable is run. The cast assumes the entry holds an
        // RdpTunnelStore, as getStoreClasses declares.
        return () -> {
            var rdp = (RdpTunnelStore) entry.getStore();
            // This must come before retrieveConfig below, which reads the local port of the
            // session.
            rdp.startSessionIfNeeded();
            var shellControl = rdp.getSession().getShellControl();
            // The license check is skipped when the session exposes no shell control.
            if (shellControl != null) {
                shellControl.checkLicenseOrThrow();
            }

            var launch = rdp.createLaunchConnectionConfig(rdp.retrieveConfig());
            rdp.launchConfig(launch, false, true);
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var vnc = store.<RdpTunnelStore>asNeeded();
        // Without a tunnel host there are no addresses to search by, so no extra terms are
        // offered.
        if (vnc.getTunnelHost() == null) {
            return List.of();
        }

        var host = vnc.getTunnelHost().getStore();
        return host.getHostAddress().getAvailable();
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
        var r = store.getStore().<RdpTunnelStore>asNeeded();
        // The entry is shown under its tunnel host, or under the local machine entry when no host
        // is set.
        return r.getTunnelHost() != null ? r.getTunnelHost().get() : DataStorage.get().local();
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public String getId() {
        return "rdpTunnel";
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> pr) {
        // The form edits property copies of the current store's fields. The store in pr is
        // replaced with a newly built one by the bind below, not changed in place.
        var store2 = (RdpTunnelStore) pr.getValue();

        var hostProperty = new SimpleObjectProperty<>(store2.getTunnelHost());
        var portProperty = new SimpleObjectProperty<>(store2.getPort());
        var additionalOptions = new SimpleStringProperty(store2.getAdditionalOptions());
        var identity = new SimpleObjectProperty<>(store2.getIdentity());

        var identityChoice = new IdentityChoiceBuilder(
                        null,
                        identity,
                        true,
                        false,
                        false,
                        false,
                        false,
                        "rdpTunnelUsername",
                        "rdpPasswordAuthentication")
                .build();
        // Host and port are both marked nonNull, which matches the checks in
        // RdpTunnelStore.checkComplete. The host picker is given the io.miraria.ext.proc.ssh.b
        // class and the all-connections category.
        return new OptionsBuilder()
                .nameAndDescription("rdpTunnelHost")
                .longDescription(DocumentationLink.RDP_TUNNEL_HOST)
                .addComp(
                        StoreChoiceComp.other(
                                hostProperty,
                                io.miraria.ext.proc.ssh.b.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        hostProperty)
                .nonNull()
                .name("port")
                .description("vncPortDescription")
                .addInteger(portProperty)
                .nonNull()
                .sub(identityChoice, identity)
                .nameAndDescription("rdpAdditionalOptions")
                .longDescription(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false), additionalOptions)
                .bind(
                        () -> {
                            // The supplier builds a new store from the four properties, and bind
                            // connects its result to pr.
                            return RdpTunnelStore.builder()
                                    .tunnelHost(hostProperty.get())
                                    .port(portProperty.get())
                                    .identity(identity.get())
                                    .additionalOptions(additionalOptions.get())
                                    .build();
                        },
                        pr)
                .buildDialog();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The binding recomputes whenever the wrapper's cache or the active language changes.
        return Bindings.createStringBinding(
                () -> {
                    RdpTunnelStore store = sec.getWrapper().getEntry().getStore().asNeeded();
                    String state = describeSession(store);
                    List<String> items = new ArrayList<>();
                    // A running session reads active. An enabled session that is not yet running
                    // reads starting. Anything else reads inactive.
                    var sc = store.isSessionRunning()
                            ? AppI18n.get("active")
                            : store.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive");
                    items.add(sc);
                    // The session description becomes the state part and the status the only item,
                    // and the first argument is left null.
                    var format = new StoreStateFormat(
                            null,
                            state,
                            items.toArray(String[]::new));
                    return format.format();
                },
                sec.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    /**
     * With a session on local port 50123 and port 3389, this yields "localhost:50123 <- :3389".
     * Without a session, it falls back to the translated servicePort text with the configured
     * port.
     */
    protected String describeSession(RdpTunnelStore store) {
        NetworkTunnelSession sess = store.getSession();
        return sess != null
                ? "localhost:" + sess.getLocalPort() + " <- " + ":" + store.getPort()
                : AppI18n.get("servicePort", store.getPort());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdp_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // New entries default to port 3389 and to an identity taken from the category they are
        // created in.
        return RdpTunnelStore.builder().port(3389).identity(IdentityValue.ofCategory(cat)).build();
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpTunnelStore.class);
    }

    @Override
    public int getOrderPriority() {
        return -1;
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(BrowserFullSessionModel model, DataStoreEntry store, BooleanProperty busy) {
        // Browser launches run the same runnable as launch.
        return launch(store);
    }
}
