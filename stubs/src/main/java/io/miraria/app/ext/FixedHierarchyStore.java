// Stand-in for the host application's FixedHierarchyStore: a store whose children are listed by the store itself.
package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

public interface FixedHierarchyStore extends DataStore {

    List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception;

    /** Whether children no longer listed are removed on refresh. */
    default boolean removeLeftovers() {
        return true;
    }

    /** Whether the user may ask for the children to be listed again. */
    default boolean canManuallyRefresh() {
        return true;
    }
}
