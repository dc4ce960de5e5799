/*
 * Discovers a Git for Windows install on a Windows host shell by reading InstallPath under
 * HKEY_LOCAL_MACHINE. create offers a scan only when the host runs Windows, no such store already
 * names this host entry, and the registry value is present. scan reads the value again, adds a Git
 * For Windows store under the host entry, and validates it. The nested provider offers a login
 * environment store for any host.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.OsType;

public final class GitForWindowsScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl control) {
        if (control.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // Goes through every stored entry and matches on the host reference, so an install already
        // recorded for another host does not stop the offer.
        var exists = DataStorage.get().getStoreEntries().stream().anyMatch(storeEntry -> {
            if (storeEntry.getStore() instanceof GitForWindowsStore gsf) {
                return entry.ref().equals(gsf.getHost());
            }
            return false;
        });
        if (exists) {
            return null;
        }

        var root = WindowsRegistry.ofShell(control)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\GitForWindows",
                        "InstallPath");
        if (root.isEmpty()) {
            return null;
        }

        return new ScanOpportunity(this, "gitWindows", false);
    }

    /**
     * The registry is read again here instead of reusing create's result, so orElseThrow fails if
     * the value is missing now.
     */
    public void scan(DataStoreEntry input, ShellControl preferredProcess) {
        var root = WindowsRegistry.ofShell(preferredProcess)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\GitForWindows",
                        "InstallPath");
        var entry = DataStorage.get()
                .addStoreIfNotPresent(
                        input,
                        "Git For Windows",
                        GitForWindowsStore.builder()
                                .host(input.ref())
                                .location(root.orElseThrow())
                                .build());
        entry.validateOrThrow();
    }

    /**
     * Runs no OS or registry check, so it is offered for every host that has no login environment
     * store yet.
     */
    public static final class LoginEnvironmentScanProvider extends ScanProvider {

        @Override
        public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
            // Builds exactly the store that scan would add, so the existence test depends on
            // storage matching an equal store.
            var store = ShellEnvironmentStore.builder().host(entry.ref()).build();
            var exists = DataStorage.get().getStoreEntryIfPresent(store, false).isPresent();
            if (exists) {
                return null;
            }

            return new ScanOpportunity(this, "proc.loginEnvironmentScan", false);
        }

        @Override
        public void scan(DataStoreEntry entry, ShellControl sc) {
            var store = ShellEnvironmentStore.builder().host(entry.ref()).build();
            // Unlike the outer scan, the added entry is not validated here.
            DataStorage.get().addStoreIfNotPresent(entry, "Custom Login Env", store);
        }
    }
}
