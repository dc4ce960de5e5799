/*
 * Plugs the network proxy store into the application: its category, icon, id and search terms, the
 * editor dialog, and the summary shown for an entry. The dialog edits copies of the store's fields
 * in JavaFX properties and rebuilds a fresh NetworkProxyStore from them through the bind supplier
 * whenever they change.
 */
package io.miraria.ext.proc.proxy;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public class NetworkProxyStoreProvider implements DataStoreProvider {
    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.TUNNEL;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.NETWORK;
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // Only the host is searchable; type and port are not indexed.
        NetworkProxyStore s = store.asNeeded();
        return List.of(s.getHost());
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var s = (NetworkProxyStore) store.getValue();
        var proxyType = new SimpleObjectProperty<>(s.getProxyType());
        var host = new SimpleStringProperty(s.getHost());
        var port = new SimpleObjectProperty<>(s.getPort());
        var identity = new SimpleObjectProperty<>(s.getIdentity());
        // Fills in the type's default port only while the port is empty, so a port the user typed
        // survives type changes; e.g. picking SOCKS5 with no port sets 1080.
        proxyType.subscribe(val -> {
            if (val != null && port.get() == null) {
                port.set(val.getDefaultPort());
            }
        });
        // The boolean flags and the two translation keys configure the username and password
        // fields of the shared identity chooser.
        var identityAtom =
                new IdentityChoiceBuilder(identity, true, false, true, false, false, "networkProxyUsername", "networkProxyPassword")
                        .build();
        return new OptionsBuilder()
                .nameAndDescription("networkProxyType")
                .addComp(
                        ChoiceComp.ofTranslatable(
                                proxyType, Arrays.asList(ProxyType.values()), false),
                        proxyType)
                .nonNull()
                .nameAndDescription("networkProxyHost")
                .addString(host)
                .nonNull()
                .nameAndDescription("networkProxyPort")
                .addInteger(port)
                .nonNull()
                .sub(identityAtom, identity)
                .bind(
                        () -> {
                            var rawHost = host.get() != null
                                    ? host.get()
                                            .replace("http://", "")
                                            .replace("https://", "")
                                            .replace("socks5://", "")
                                    : null;
                            return NetworkProxyStore.builder()
                                    .proxyType(proxyType.get())
                                    .host(rawHost)
                                    .port(port.get())
                                    .identity(identity.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // All fields start null, so checkComplete fails until type, host and port are entered.
        return NetworkProxyStore.builder().build();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:networkProxy_icon.svg";
    }

    @Override
    public String getId() {
        return "networkProxy";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NetworkProxyStore.class);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        NetworkProxyStore s = (NetworkProxyStore) section.getWrapper().getEntry().getStore();
        return new ReadOnlyStringWrapper(s.getProxyType().getScheme() + "://" + s.getHost() + ":" + s.getPort() + (s.hasAuth() ? " + Auth" : ""));
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Always reports success; no connection check is made for the displayed state.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }
}
