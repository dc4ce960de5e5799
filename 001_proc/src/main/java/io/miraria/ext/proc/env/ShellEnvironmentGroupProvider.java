/*
 * Provider for the group store type that holds shell environments, such as the MSYS2 entries under
 * a host. It marks these entries as groups, gives them a fixed icon and shows them below their
 * parent.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

public class ShellEnvironmentGroupProvider implements DataStoreProvider {

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The display parent is the entry the group's parent ref resolves to, or null when no
        // parent is set.
        var s = (ShellEnvironmentGroupStore) store.getStore().asNeeded();
        if (s.getParent() != null) {
            return s.getParent().get();
        }
        return null;
    }

    @Override
    public String getId() {
        return "shellEnvironmentGroup";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:shellEnvironment_icon.svg";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ShellEnvironmentGroupStore.class);
    }
}
