/*
 * Provides RDP connections that reach a remote desktop through a tunnel opened on another host.
 * Launching starts the store's single tunnel session, checks the license through the session's
 * shell control when one exists, and then passes a launch configuration built from the store's
 * config to launchConfig. The edit dialog copies the store's fields into JavaFX properties and
 * binds them back into a newly built store. The information string is recomputed whenever the
 * section's cache or the active language changes, showing the tunnel mapping and the session
 * state.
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
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressTunnelStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class RdpTunnelProvider implements SingletonSessionStoreProvider {

    @Override
    public FailableRunnable<Exception> launchBrowser(BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        // The browser model and busy flag are ignored, and the browser path uses the same runnable
        // as a plain launch.
        return launch(entry);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public int getOrderPriority() {
        return -1;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            var rdp = (RdpTunnelStore) entry.getStore().asNeeded();
            // This must run first: getSession is read on the next line, and retrieveConfig reads
            // the session's local port for the full address.
            rdp.startSessionIfNeeded();
            ShellControl shellControl = rdp.getSession().getShellControl();
            // When the session has no shell control, the license check is skipped and the launch
            // goes ahead.
            if (shellControl != null) {
                shellControl.checkLicenseOrThrow();
            }
            rdp.launchConfig(rdp.createLaunchConnectionConfig(rdp.retrieveConfig()), false, true);
        };
    }

    @Override
    public String getId() {
        return "rdpTunnel";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpTunnelStore.class);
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
        var pipe = ((RdpTunnelStore) store.getStore().asNeeded());
        // A store with no tunnel host is shown under the local machine's entry; otherwise it is
        // shown under its tunnel host's entry.
        return pipe.getTunnelHost() != null ? pipe.getTunnelHost().get() :  DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var pipe = (RdpTunnelStore) p.getValue();
        // Each field is copied into its own property so that edits are held apart from the
        // original store until the binding below rebuilds one.
        var host = new SimpleObjectProperty<>(pipe.getTunnelHost());
        var localPort = new SimpleObjectProperty<>(pipe.getPort());
        var commandProperty = new SimpleStringProperty(pipe.getAdditionalOptions());
        var identity = new SimpleObjectProperty<>(pipe.getIdentity());
        var identityProperty = new IdentityChoiceBuilder(identity, true, false, false, false, false, "rdpTunnelUsername", "rdpPasswordAuthentication").build();
        return new OptionsBuilder()
                .nameAndDescription("rdpTunnelHost")
                .documentationLink(DocumentationLink.RDP_TUNNEL_HOST)
                .addComp(StoreChoiceComp.other(host, HostAddressTunnelStore.class,
                        null, StoreViewState.get().getAllConnectionsCategory()), host).nonNull()
                .name("port")
                .description("vncPortDescription")
                .addInteger(localPort)
                .nonNull()
                .sub(identityProperty, identity)
                .nameAndDescription("rdpAdditionalOptions")
                .documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(commandProperty, false), commandProperty)
                .bind(
                        () -> {
                            // Every change builds a whole new store from the current property
                            // values, because the store's fields are immutable.
                            return RdpTunnelStore.builder()
                                                    .tunnelHost(host.get())
                                                    .port(localPort.get())
                                                    .identity(identity.get())
                                                    .additionalOptions(commandProperty.get())
                                                    .build();
                        },
                        p)
                .buildDialog();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The binding lists only the section's cache and the active language as dependencies, so a
        // change in session state shows up only when one of these fires.
        var observable = Bindings.createStringBinding(() -> {
                    var store = ((RdpTunnelStore) section.getWrapper().getEntry().getStore().asNeeded());
                    var tunnel = describeTunnel(store);
                    // A running session reads as active, and one that is enabled but not yet
                    // running reads as starting; any other state reads as inactive.
                    var sessionState = store.isSessionRunning()
                            ? AppI18n.get("active")
                            : store.isSessionEnabled()
                                    ? AppI18n.get("starting")
                                    : AppI18n.get("inactive");
                    return new StoreStateFormat(List.of(), tunnel, sessionState).format();
                },
                section.getWrapper().getCache(),
                AppI18n.activeLanguage());
        return observable;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdp_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory c) {
        // New stores default to port 3389, the standard RDP port, and to the identity chosen for
        // the category.
        return RdpTunnelStore.builder().port(3389).identity(IdentityValue.ofCategory(c)).build();
    }

    protected String describeTunnel(RdpTunnelStore store) {
        // The session is null until one has been started, and that null selects the fallback text
        // below.
        var session = (NetworkTunnelSession) store.getSession();
        // For example, local port 50123 and store port 3389 give "localhost:50123 <- :3389". With
        // no session, the localized servicePort text with 3389 is shown instead.
        return session != null
                ? "localhost:" + session.getLocalPort() + " <- :" +  store.getPort()
                : AppI18n.get("servicePort", store.getPort());
    }
}
