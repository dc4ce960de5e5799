// Stand-in for the host application's ScanDialogAction: what a scan dialog runs on each chosen system's shell to fill its result lists.
package io.miraria.app.util;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;

import javafx.collections.ObservableList;

@FunctionalInterface
public interface ScanDialogAction {

    /** Adds what it finds to all (and what should be taken to selected); false when the shell cannot be scanned. */
    boolean scan(
            ObservableList<ScanProvider.ScanOpportunity> all,
            ObservableList<ScanProvider.ScanOpportunity> selected,
            DataStoreEntry entry,
            ShellControl shell);
}
