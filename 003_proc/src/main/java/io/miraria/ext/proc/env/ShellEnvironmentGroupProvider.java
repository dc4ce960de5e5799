/*
 * Registers the group store type with the GROUP usage category and shows each group nested under
 * the entry of the shell it was built for.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

public final class ShellEnvironmentGroupProvider implements DataStoreProvider {

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The group's parent shell reference is resolved to its entry, which becomes the display
        // parent.
        return ((ShellEnvironmentGroupStore) store.getStore().asNeeded()).getParent().get();
    }

    @Override
    public String getId() {
        return "shellEnvironmentGroup";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ShellEnvironmentGroupStore.class);
    }
}
