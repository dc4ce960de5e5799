/*
 * Offers, during a scan of a connection, to add an elevated SudoStore on that host, and adds it
 * when the scan runs.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class RootScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry e, ShellControl shellControl) {
        var osType = shellControl.getOsType();
        if (osType == OsType.WINDOWS) {
            return  null;
        }

        // Built with the same settings as in scan, so the presence check looks for exactly the
        // store that scan would add.
        var existing = SudoStore.builder().host(e.ref()).elevated(true).build();
        var present = DataStorage.get().getStoreEntryIfPresent(existing, false).isPresent();
        if (present) {
            return null;
        }

        var sudo = shellControl.getSudoCache().getSudoExecutable();
        if (sudo.isEmpty()) {
            return null;
        }

        var isRoot = shellControl.executeSimpleBooleanCommand("test $(id -u) -eq 0");
        return new ScanOpportunity(this, "proc.rootScan", isRoot);
    }

    public void scan(DataStoreEntry e, ShellControl shellControl) {
        var store = SudoStore.builder().host(e.ref()).elevated(true).build();
        DataStorage.get().addStoreIfNotPresent(e, "sudo", store);
    }
}
