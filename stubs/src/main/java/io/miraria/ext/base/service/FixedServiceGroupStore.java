// Stand-in for the host application's FixedServiceGroupStore: the group of services below an entry; its children are what the entry names.
package io.miraria.ext.base.service;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.List;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@SuperBuilder
@Jacksonized
@com.fasterxml.jackson.annotation.JsonTypeName("fixedServiceGroup")
public class FixedServiceGroupStore implements FixedHierarchyStore {

    DataStoreEntryRef<? extends DataStore> parent;

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(parent);
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        return ((FixedServiceCreatorStore) parent.getStore()).createFixedServices();
    }

    /** The host's connection type for it: shown below the entry whose services it holds. */
    public static class Provider implements DataStoreProvider {

        @Override
        public String getId() {
            return "fixedServiceGroup";
        }

        @Override
        public List<Class<?>> getStoreClasses() {
            return List.of(FixedServiceGroupStore.class);
        }

        @Override
        public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
            return ((FixedServiceGroupStore) entry.getStore()).getParent().get();
        }
    }
}
