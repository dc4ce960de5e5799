// Stand-in for the host application's StoreViewState: what the connection list shows; here just the two root categories.
package io.miraria.app.hub.comp;

import io.miraria.app.storage.DataStoreCategory;

import java.util.UUID;

import lombok.Getter;

@Getter
public final class StoreViewState {

    private static final StoreViewState INSTANCE = new StoreViewState();

    private final DataStoreCategory allConnectionsCategory = new DataStoreCategory(new UUID(0, 2), "All connections");
    private final DataStoreCategory allScriptsCategory = new DataStoreCategory(new UUID(0, 3), "All scripts");

    private StoreViewState() {}

    public static StoreViewState get() {
        return INSTANCE;
    }

    /** Asks the connection list to show storage's current entries; there is no list view here. */
    public void triggerStoreListUpdate() {}
}
