/*
 * Defines the contract for a shell-capable, nameable host that sits as a fixed child under a cloud
 * hierarchy store. It also carries a typed persistent state.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStoreEntryRef;

public interface CloudChildStore<T extends CloudHierarchyStore, S extends CloudHostStoreState> extends FixedChildStore, NameableStore, ShellStore, StatefulDataStore<S> {

    DataStoreEntryRef<T> getParent();

    @Override
    @SuppressWarnings("unchecked")
    default Class<S> getStateClass() {
        // The unchecked cast always returns the base state class, even when S is a subclass such
        // as CloudHostSshStoreState.
        return (Class<S>) CloudHostStoreState.class;
    }

}
