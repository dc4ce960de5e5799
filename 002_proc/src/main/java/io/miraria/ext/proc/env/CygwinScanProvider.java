/*
 * Offers and performs a scan that adds a Cygwin environment entry under a Windows shell connection
 * when the registry records a Cygwin install root. create decides whether to offer the scan. It
 * returns null for a non-Windows shell, for a host that already has a CygwinStore, or when the
 * registry value is absent. scan then reads the same registry value and stores a new CygwinStore
 * that uses the scanned entry as host.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.OsType;

public final class CygwinScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry existing, ShellControl sc) {
        // Only Windows shells have a registry to query, so any other OS stops here before storage
        // or the registry is touched.
        var found = sc.getOsType() == OsType.WINDOWS;
        if (!found) {
            return null;
        }

        // A match is any stored CygwinStore whose host reference equals this entry's reference, so
        // no second opportunity is offered for the same host.
        var exists = DataStorage.get().getStoreEntries().stream()
                .anyMatch(entry -> {
                    if (entry.getStore() instanceof CygwinStore d) {
                        return existing.ref().equals(d.getHost());
                    }

                    return false;
                });
        if (exists) {
            return null;
        }

        // -2147483646 is the HKEY_LOCAL_MACHINE hive
        var loc64 = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(-2147483646, "SOFTWARE\\Cygwin\\setup", "rootdir");

        // An absent rootdir value means no install is recorded, and null tells the caller there is
        // nothing to offer.
        if (loc64.isEmpty()) {
            return null;
        }

        return new ScanOpportunity(this, "proc.cygwin", false);
    }

    @Override
    public void scan(DataStoreEntry input, ShellControl sc) {
        // The value is read again instead of being passed from create, and get() assumes create
        // already saw it present.
        var loc64 = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(-2147483646, "SOFTWARE\\Cygwin\\setup", "rootdir");
        // Setting the host to the input's reference is what lets create's duplicate check find
        // this store on a later scan.
        var entry = DataStorage.get()
                .addStoreIfNotPresent(
                        input,
                        "Cygwin",
                        CygwinStore.builder()
                                .host(input.ref())
                                .location(loc64.get())
                                .build());
        // Validation runs on the added entry, so a failed check throws out of scan.
        entry.validateOrThrow();
    }
}
