// Stand-in for the host application's StoreCreationDialog: opens an entry's settings dialog; the console start has no window for it.
package io.miraria.app.hub.comp;

import io.miraria.app.storage.DataStoreEntry;

public final class StoreCreationDialog {

    /** Asks to edit the entry's settings; here it tells so, as there is no dialog to open. */
    public static void showEdit(DataStoreEntry entry) {
        System.err.println("Edit the settings of " + entry.getName() + " to open it");
    }
}
