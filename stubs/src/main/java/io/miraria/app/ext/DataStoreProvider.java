// Stand-in for the host application's DataStoreProvider: one connection type (id, store classes, dialog, launch).
package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FailableRunnable;

import java.util.List;

import javafx.beans.property.Property;

public interface DataStoreProvider {

    String getId();

    List<Class<?>> getStoreClasses();

    default FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return null;
    }

    default DataStoreCreationCategory getCreationCategory() {
        return null;
    }

    default DataStoreUsageCategory getUsageCategory() {
        return null;
    }

    /** The entry this one is shown below; null for top-level entries. */
    default DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        return null;
    }

    default GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        return null;
    }

    default String getDisplayIconFileName(DataStore store) {
        return null;
    }

    default DataStore defaultStore(DataStoreCategory category) {
        return null;
    }
}
