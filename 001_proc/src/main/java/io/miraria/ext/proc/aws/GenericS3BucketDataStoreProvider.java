/*
 * Registers the S3 bucket store type with the app. It builds the editing dialog, supplies a
 * default store, opens the bucket in the file browser and formats the entry's display text.
 * guiDialog keeps each form field in its own JavaFX property. Listeners keep the port, the HTTPS
 * toggle and the typed address consistent with each other. The final bind rebuilds a
 * GenericS3BucketStore from all properties and writes it into the store property. Each display
 * helper casts the entry's store to GenericS3BucketStore, so it expects an entry of this type.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreComboChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.host.HostAddressStore;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class GenericS3BucketDataStoreProvider implements DataStoreProvider {

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The cast expects the dialog's store property to hold a GenericS3BucketStore, such as the
        // one defaultStore returns for a new entry.
        var s = (GenericS3BucketStore) store.getValue();
        // The combo value carries both choices the host field offers: a typed address and a
        // reference to an existing host entry.
        var combo = new SimpleObjectProperty<>(
                StoreComboChoiceComp.ComboValue.of(s.getAddress() != null ? s.getAddress() : null, s.getAssociatedHost()));
        // A store saved without a gateway shows the local machine's entry as its preset gateway.
        var gateway = new SimpleObjectProperty<>(
                s.getGateway() != null
                        ? s.getGateway()
                        : DataStorage.get().local().ref().<NetworkTunnelStore>asNeeded());
        // The gateway chooser is hidden once an existing host is picked, or while nothing is
        // chosen, because getTunnelGateway in the store then prefers that host's own gateway.
        var hide = BindingsHelper.map(combo, val -> val == null || val.getRef() != null);
        // The HTTPS toggle is disabled whenever traffic would go through a tunnel. This matches
        // useHttps in the store, which returns false for a tunnelled gateway. It recomputes
        // whenever gateway or combo changes.
        var disable = Bindings.createBooleanBinding(
                () -> {
                    var ref = combo.getValue().getRef();
                    // The linked host's tunnel gateway is checked first, since the store routes
                    // through it ahead of its own gateway.
                    if (ref != null && ref.getStore() instanceof HostAddressGatewayStore hostGateway) {
                        var tunnel = hostGateway.getTunnelGateway();
                        if (tunnel != null
                                && tunnel.getStore().requiresTunnel()) {
                            return true;
                        }
                    }

                    // Without such a host gateway, the outcome depends only on the gateway picked
                    // in this dialog.
                    return gateway.get() != null && gateway.get().getStore().requiresTunnel();
                },
                gateway,
                combo);

        var port = new SimpleObjectProperty<>(s.getPort());
        var https = new SimpleObjectProperty<>(s.getHttps());
        var accessKeyId = new SimpleObjectProperty<>(s.getAccessKeyId());
        var secretAccessKey = new SimpleObjectProperty<>(s.getSecretAccessKey());

        // The host chooser lists HostAddressStore entries other than the local one and shows each
        // by its address text.
        var hostChoice = new StoreComboChoiceComp<>(
                hostStore -> hostStore.getHostAddress().get(),
                entry,
                combo,
                HostAddressStore.class,
                ref -> !ref.get().equals(DataStorage.get().local()),
                StoreViewState.get().getAllConnectionsCategory());
        // Turning HTTPS off here keeps the saved flag in line with the tunnelled endpoint, which
        // is plain HTTP anyway.
        disable.subscribe(val -> {
            if (val) {
                https.setValue(false);
            }
        });
        // The port follows the toggle only while it still holds the other scheme's default.
        // Turning HTTPS on with port 80 gives 443, while a custom port such as 9000 is kept.
        https.subscribe(val -> {
            if (val) {
                if (port.get() == 80) {
                    port.setValue(443);
                }
            } else {
                if (port.get() == 443) {
                    port.setValue(80);
                }
            }
        });
        combo.subscribe(v -> {
            if (v != null && v.getManualHost() != null) {
                if (v.getManualHost().startsWith("http://")) {
                    https.setValue(false);
                } else if (v.getManualHost().startsWith("https://")) {
                    https.setValue(true);
                }
            }
        });

        // Each nonNull, hide or disable call applies to the field added just before it. The bound
        // supplier builds a new store from the current properties each time one changes, taking
        // address and associatedHost from the same combo value.
        return new OptionsBuilder()
                .nameAndDescription("genericS3BucketHost")
                .addComp(hostChoice, combo)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.PROXY,
                                entry,
                                gateway,
                                NetworkTunnelStore.class,
                                p -> !p.get().equals(DataStorage.get().local()),
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .hide(hide)
                .name("port")
                .description("genericS3BucketPortDescription")
                .addInteger(port)
                .nonNull()
                .nameAndDescription("genericS3BucketHttps")
                .addToggle(https)
                .nonNull()
                .disable(disable)
                .nameAndDescription("genericS3BucketAccessKeyId")
                .documentationLink("https://docs.aws.amazon.com/IAM/latest/UserGuide/id_credentials_access-keys.html?icmpid=docs_iam_console#Using_CreateAccessKey")
                .addString(accessKeyId)
                .nonNull()
                .nameAndDescription("genericS3BucketSecretAccessKey")
                .documentationLink("https://console.aws.amazon.com/iam/home#/security_credentials")
                .addSecret(secretAccessKey, entry != null)
                .nonNull()
                .bind(
                        () -> GenericS3BucketStore.builder()
                                .address(combo.get() != null ? combo.get().getManualHost() : null)
                                .associatedHost(combo.get() != null ? combo.get().getRef() : null)
                                .gateway(gateway.get())
                                .port(port.get())
                                .https(https.get())
                                .accessKeyId(accessKeyId.get())
                                .secretAccessKey(secretAccessKey.get())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // A new store starts with HTTPS on port 443, and every other field stays empty until the
        // dialog fills it in.
        return GenericS3BucketStore.builder().https(true).port(443).build();
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.FILE_SYSTEM;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // Opens the bucket in the default browser session and waits for the open to finish,
            // using the entry's reference cast to the needed store type.
            BrowserFullSessionModel.DEFAULT.openFileSystemSync(entry.ref().asNeeded(), null, null, null, true);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return () -> {
            // Opens in the given browser model without blocking, and passes busy so the model can
            // flag the loading state.
            model.openFileSystemAsync(entry.ref(), null, null, busy);
        };
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.FILE_SYSTEM;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.AWS_S3;
    }

    @Override
    public String getId() {
        return "genericS3Bucket";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(GenericS3BucketStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:awsS3Bucket_icon.svg";
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // An entry linked to a host entry is shown under that host. Otherwise null is returned and
        // no parent is used.
        var typed = (GenericS3BucketStore) store.getStore().asNeeded();
        if (typed.getAssociatedHost() != null) {
            return typed.getAssociatedHost().get();
        }

        return null;
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var typed = (GenericS3BucketStore) store.asNeeded();
        // The raw address text is joined with the port, for example "minio.local:9000", and the
        // access key ID is added as a second term.
        return List.of(typed.getHostAddress().get() + ":" + typed.getPort(), typed.getAccessKeyId());
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The text is rebuilt when the active language changes, because the tunnel label is
        // translated.
        return Bindings.createStringBinding(
                () -> {
                    var s = (GenericS3BucketStore) section.getWrapper()
                            .getEntry()
                            .getStore()
                            .asNeeded();
                    var sub = s.getSubPath();
                    var port = s.getPort();
                    // The port is left out for 80 and 443 whatever the scheme. Host "minio.local",
                    // port 9000 and sub path "data" give "minio.local:9000/data".
                    var add = s.getHost() + (port != 80 && port != 443 ? ":" + port : "") + (sub != null ? "/" + sub : "");
                    var https = s.useHttps() ? "HTTPS" : "HTTP";
                    var tunnel = s.requiresLocalGatewayTunnel() ? AppI18n.get("tunnelled") : null;
                    return new StoreStateFormat(List.of(), add, https, tunnel).format();
                },
                AppI18n.activeLanguage());
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // The state is always reported as success, without any connection check.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }
}
