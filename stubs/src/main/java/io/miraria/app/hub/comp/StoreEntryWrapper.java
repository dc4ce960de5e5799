// Stand-in for the host application's StoreEntryWrapper: an entry as the connection list shows it, with its observable cache.
package io.miraria.app.hub.comp;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStoreEntry;

import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import lombok.Getter;

@Getter
public class StoreEntryWrapper {

    private final DataStoreEntry entry;
    private final Property<Map<String, Object>> cache = new SimpleObjectProperty<>(Map.of());

    /** The store's state (null for a store without one). */
    private final Property<DataStoreState> persistentState = new SimpleObjectProperty<>();

    public StoreEntryWrapper(DataStoreEntry entry) {
        this.entry = entry;
        persistentState.setValue(entry.getStore() instanceof StatefulDataStore<?> s ? s.getState() : null);
    }

    /** The store's current state. */
    @SuppressWarnings("unchecked")
    public <T extends DataStoreState> T getState() {
        return entry.getStore() instanceof StatefulDataStore<?> s ? (T) s.getState() : null;
    }

    /** Changes the store's state, as a toggle on the entry does. */
    public void setState(DataStoreState state) {
        entry.setStorePersistentState(state);
        persistentState.setValue(state);
    }

    /** The entry's store, as the list observes it. */
    public javafx.beans.value.ObservableValue<io.miraria.app.ext.DataStore> getStore() {
        return new javafx.beans.property.SimpleObjectProperty<>(entry.getStore());
    }
}
