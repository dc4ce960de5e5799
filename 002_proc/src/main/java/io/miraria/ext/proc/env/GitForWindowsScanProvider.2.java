package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

/**
 * Offers a scan only when no login environment store exists yet for the scanned host.
 */
public final class GitForWindowsScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        var store = LoginEnvironmentStore.builder().host(entry.ref()).build();
        // An existing matching entry means the scan was already done, so no opportunity is
        // offered.
        var exists = DataStorage.get().getStoreEntryIfPresent(store, false).isPresent();
        if (exists) {
            return null;
        }

        return new ScanOpportunity(this, "proc.loginEnvironmentScan", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) {
        var store = LoginEnvironmentStore.builder().host(entry.ref()).build();
        // Adding only if not present keeps repeated scans from creating duplicates.
        DataStorage.get().addStoreIfNotPresent(entry, "Custom Login Env", store);
    }
}
