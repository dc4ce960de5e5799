/*
 * Describes a fixed-hierarchy store that can return a reference to the shell store that acts as
 * its host.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FixedHierarchyStore;

public interface CloudHost extends FixedHierarchyStore {

    DataStoreEntryRef<ShellStore> getHost();
}
