// Stand-in for the host application's DataStoreProviders: the registry of connection types, filled by the start.
package io.miraria.app.ext;

import io.miraria.core.JacksonMapper;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataStoreProviders {

    private static final List<DataStoreProvider> ALL = new CopyOnWriteArrayList<>();

    private DataStoreProviders() {}

    /** Loads the registered providers (META-INF/services) and their store classes into the JSON mapper. */
    public static synchronized void init() {
        if (!ALL.isEmpty()) {
            return;
        }
        ServiceLoader.load(DataStoreProvider.class).forEach(DataStoreProviders::register);
        // The host's own connection types that the plug-in's stores lead to.
        register(new io.miraria.ext.base.service.FixedServiceGroupStore.Provider());
        register(new io.miraria.ext.base.service.MappedServiceStore.Provider());
        register(new io.miraria.ext.base.service.FixedServiceStore.Provider());
        register(new io.miraria.ext.base.desktop.DesktopApplicationStore.Provider());
    }

    public static void register(DataStoreProvider provider) {
        ALL.add(provider);
        JacksonMapper.registerSubtypes(provider.getStoreClasses().toArray(Class<?>[]::new));
    }

    public static List<DataStoreProvider> getAll() {
        return List.copyOf(ALL);
    }

    public static Optional<DataStoreProvider> byId(String id) {
        return ALL.stream().filter(p -> p.getId().equals(id)).findFirst();
    }

    public static Optional<DataStoreProvider> byStore(DataStore store) {
        return ALL.stream()
                .filter(p -> p.getStoreClasses().stream().anyMatch(c -> c.isInstance(store)))
                .findFirst();
    }
}
