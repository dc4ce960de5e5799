// Stand-in for the host application's DataStoreEntryRef: a reference to a saved entry; JSON holds the entry's name or UUID.
package io.miraria.app.storage;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;

import java.io.IOException;

import lombok.SneakyThrows;

@JsonSerialize(using = DataStoreEntryRef.Serializer.class)
@JsonDeserialize(using = DataStoreEntryRef.Deserializer.class)
public final class DataStoreEntryRef<T extends DataStore> {

    private DataStoreEntry entry;
    private final String reference;

    public DataStoreEntryRef(DataStoreEntry entry) {
        this.entry = entry;
        this.reference = entry.getUuid().toString();
    }

    /** A reference read from JSON; resolved on first use, so entries may be loaded in any order. */
    private DataStoreEntryRef(String reference) {
        this.reference = reference;
    }

    public synchronized DataStoreEntry get() {
        if (entry == null) {
            entry = DataStorage.get()
                    .getStoreEntryIfPresent(reference)
                    .orElseThrow(() -> new IllegalStateException("No saved connection named " + reference));
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    public <X extends DataStore> DataStoreEntryRef<X> asNeeded() {
        return (DataStoreEntryRef<X>) this;
    }

    /** The referenced entry must have a store that passes its own check. */
    @SneakyThrows
    public void checkComplete() {
        var store = get().getStore();
        if (store == null) {
            throw ErrorEventFactory.expected(new IllegalStateException("Connection " + get().getName() + " could not be loaded"));
        }
        store.checkComplete();
    }

    @SuppressWarnings("unchecked")
    public T getStore() {
        return (T) get().getStore();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataStoreEntryRef<?> r && get().equals(r.get());
    }

    @Override
    public int hashCode() {
        return get().hashCode();
    }

    @Override
    public String toString() {
        return entry != null ? entry.getName() : reference;
    }

    public static final class Serializer extends JsonSerializer<DataStoreEntryRef<?>> {
        @Override
        public void serialize(DataStoreEntryRef<?> value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            gen.writeString(value.entry != null ? value.entry.getUuid().toString() : value.reference);
        }
    }

    public static final class Deserializer extends JsonDeserializer<DataStoreEntryRef<?>> {
        @Override
        public DataStoreEntryRef<?> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            var text = p.getValueAsString();
            return text == null || text.isBlank() ? null : new DataStoreEntryRef<>(text.strip());
        }
    }
}
