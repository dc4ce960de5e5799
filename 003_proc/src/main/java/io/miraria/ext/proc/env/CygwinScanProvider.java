/*
 * Discovers a Cygwin installation on a Windows host shell by reading the setup rootdir value under
 * HKEY_LOCAL_MACHINE. create offers a scan only when the host runs Windows, no Cygwin store
 * already names this host entry, and the registry value is present. scan reads that value again,
 * adds a store named Cygwin under the host entry, and validates it.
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
    public ScanOpportunity create(DataStoreEntry entry, ShellControl proc) {
        if (proc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // Goes through every stored entry and matches on the host reference, so a Cygwin store
        // that belongs to another host does not stop the offer here.
        var exists = DataStorage.get().getStoreEntries().stream().anyMatch(storeEntry -> {
            if (storeEntry.getStore() instanceof CygwinStore cs) {
                return entry.ref().equals(cs.getHost());
            }
            return false;
        });
        if (exists) {
            return null;
        }

        var root = WindowsRegistry.ofShell(proc)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\Cygwin\\setup",
                        "rootdir");
        if (root.isEmpty()) {
            return null;
        }

        return new ScanOpportunity(this, "cygwin", false);
    }

    /**
     * The registry is read afresh rather than reusing the result of create, so orElseThrow fails
     * if the value is absent at this point.
     */
    public void scan(DataStoreEntry input, ShellControl preferredProcess) {
        var root = WindowsRegistry.ofShell(preferredProcess)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\Cygwin\\setup",
                        "rootdir");
        var entry = DataStorage.get()
                .addStoreIfNotPresent(
                        input,
                        "Cygwin",
                        CygwinStore.builder()
                                .host(input.ref())
                                .location(root.orElseThrow())
                                .build());
        // A validation failure propagates out of scan to its caller.
        entry.validateOrThrow();
    }
}
