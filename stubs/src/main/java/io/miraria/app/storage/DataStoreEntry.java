// Stand-in for the host application's DataStoreEntry: a saved connection (name, UUID, store); kept as JSON by the start.
package io.miraria.app.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.ShellStore;

import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

@Getter
@JsonPropertyOrder({"name", "uuid", "store"})
public final class DataStoreEntry implements StorageElement {

    private final UUID uuid;
    private final String name;
    private DataStore store;

    /** The category the entry is listed in; null for the default one. */
    @lombok.Setter
    private UUID categoryUuid;

    /** The color the entry is marked with; null for none. */
    @lombok.Setter
    private String color;

    /** When the entry was last changed or found again by a scan; saved as its ISO text under "modified". */
    @lombok.Setter
    @JsonIgnore
    private java.time.Instant lastModified;

    @JsonProperty("modified")
    private String getModifiedText() {
        return lastModified != null ? lastModified.toString() : null;
    }

    @JsonProperty("modified")
    private void setModifiedText(String text) {
        lastModified = text != null ? java.time.Instant.parse(text) : null;
    }

    @JsonCreator
    public DataStoreEntry(
            @JsonProperty("uuid") UUID uuid, @JsonProperty("name") String name, @JsonProperty("store") DataStore store) {
        this.uuid = uuid;
        this.name = name;
        this.store = store;
    }

    public static DataStoreEntry createNew(String name, DataStore store) {
        var entry = new DataStoreEntry(UUID.randomUUID(), name, store);
        entry.lastModified = java.time.Instant.now();
        entry.storageCreationDate = entry.lastModified;
        return entry;
    }

    /** When the entry was last changed; the start of time for one saved without that date. */
    public java.time.Instant getLastModified() {
        return lastModified != null ? lastModified : java.time.Instant.EPOCH;
    }

    /** An entry named by the store itself (NameableStore), else by its type. */
    public static DataStoreEntry createNew(DataStore store) {
        var name = store instanceof io.miraria.app.ext.NameableStore n && n.getName() != null
                ? n.getName()
                : store.getClass().getSimpleName();
        return createNew(name, store);
    }

    /** Sets the run-time state of the entry's store. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setStorePersistentState(io.miraria.app.ext.DataStoreState state) {
        if (store instanceof io.miraria.app.ext.StatefulDataStore s) {
            s.setState(state);
        }
    }

    /** Replaces the store (for example with changed options); the start saves the entry afterwards. */
    public void setStoreInternal(DataStore store, boolean updateTime) {
        this.store = store;
        if (updateTime) {
            this.lastModified = java.time.Instant.now();
        }
    }

    /** When the entry was last used or changed. */
    @JsonIgnore
    public java.time.Instant getLastAccess() {
        return lastModified != null ? lastModified : java.time.Instant.EPOCH;
    }

    /** An entry for a store that is not saved (for example one made on the fly for a browser tab). */
    public static DataStoreEntry createTempWrapper(DataStore store) {
        return new DataStoreEntry(UUID.randomUUID(), "temp", store);
    }

    /** The store, as the type the caller expects. */
    @SuppressWarnings("unchecked")
    public <T extends DataStore> T getStore() {
        return (T) store;
    }

    public <T extends DataStore> DataStoreEntryRef<T> ref() {
        return new DataStoreEntryRef<>(this);
    }

    /** The run-time state of a stateful store; null for other stores. */
    @JsonIgnore
    public io.miraria.app.ext.DataStoreState getStorePersistentState() {
        return store instanceof io.miraria.app.ext.StatefulDataStore<?> s ? s.getState() : null;
    }

    @JsonIgnore
    public DataStoreProvider getProvider() {
        return store != null ? DataStoreProviders.byStore(store).orElse(null) : null;
    }

    /** LOAD_FAILED without a store, INCOMPLETE when the store's own check fails. */
    public enum Validity {
        LOAD_FAILED,
        INCOMPLETE,
        COMPLETE;

        public boolean isUsable() {
            return this != LOAD_FAILED;
        }
    }

    @JsonIgnore
    public Validity getValidity() {
        if (store == null) {
            return Validity.LOAD_FAILED;
        }
        // Asked again while its own check runs (a store whose check looks at its siblings): not known yet.
        if (checking) {
            return Validity.INCOMPLETE;
        }
        checking = true;
        try {
            store.checkComplete();
            return Validity.COMPLETE;
        } catch (Throwable t) {
            return Validity.INCOMPLETE;
        } finally {
            checking = false;
        }
    }

    @lombok.Getter(lombok.AccessLevel.NONE)
    private transient boolean checking;

    /** Where the entry is sorted among its siblings (not saved). */
    @lombok.Setter
    @JsonIgnore
    private int orderIndex;

    /** When the entry was made; saved as its ISO text under "created". */
    @JsonIgnore
    @lombok.Setter
    private java.time.Instant storageCreationDate = java.time.Instant.now();

    @JsonProperty("created")
    private String getCreatedText() {
        return storageCreationDate.toString();
    }

    @JsonProperty("created")
    private void setCreatedText(String text) {
        storageCreationDate = java.time.Instant.parse(text);
    }

    /** The store's own check; a shell connection must also open its shell. */
    @lombok.SneakyThrows
    public void validateOrThrow() {
        store.checkComplete();
        if (store instanceof ShellStore shellStore) {
            var sc = shellStore.standaloneControl();
            try {
                sc.start();
            } finally {
                sc.close();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataStoreEntry e && Objects.equals(uuid, e.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }

    @Override
    public String toString() {
        return name + " (" + uuid + ")";
    }
}
