// Stand-in for the host application's MappedServiceStore: a container port that is published on a port of its host.
package io.miraria.ext.base.service;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@EqualsAndHashCode(callSuper = false)
@Builder
@Jacksonized
@JsonTypeName("mappedService")
public class MappedServiceStore extends AbstractServiceStore {

    DataStoreEntryRef<? extends DataStore> host;
    /** The entry the service is shown for. */
    DataStoreEntryRef<? extends DataStore> displayParent;
    int containerPort;
    int remotePort;

    @Override
    public OptionalInt getFixedId() {
        return OptionalInt.of(Objects.hash(containerPort, remotePort));
    }

    /** The host's connection type for it: shown in the service group of the entry it belongs to. */
    public static class Provider implements DataStoreProvider {

        @Override
        public String getId() {
            return "mappedService";
        }

        @Override
        public List<Class<?>> getStoreClasses() {
            return List.of(MappedServiceStore.class);
        }

        @Override
        public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
            var parent = ((MappedServiceStore) entry.getStore()).getDisplayParent();
            var group = FixedServiceGroupStore.builder().parent(parent.get().ref()).build();
            return io.miraria.app.storage.DataStorage.get().getStoreEntryIfPresent(group, false).orElse(parent.get());
        }

        @Override
        public String displayName(DataStoreEntry entry) {
            var s = (MappedServiceStore) entry.getStore();
            return s.getContainerPort() + " -> " + s.getRemotePort();
        }
    }
}
