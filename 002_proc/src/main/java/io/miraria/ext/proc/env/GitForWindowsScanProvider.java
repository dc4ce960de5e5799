/*
 * Offers and performs a scan that adds a Git for Windows environment entry under a Windows shell
 * connection. The scan is offered only when the registry holds an install path for it. create
 * returns null for a non-Windows shell, for a host that already has a GitForWindowsStore, or when
 * the InstallPath value is missing; otherwise it returns an opportunity. scan then reads
 * InstallPath again and stores a GitForWindowsStore that uses the scanned entry as host.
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
    public ScanOpportunity create(DataStoreEntry existing, ShellControl sc) {
        // Only Windows shells have the registry to read, so other systems are rejected before
        // storage is searched.
        var found = sc.getOsType() == OsType.WINDOWS;
        if (!found) {
            return null;
        }

        // Any stored GitForWindowsStore whose host equals this entry's reference counts as already
        // present, and no opportunity is then offered.
        var exists = DataStorage.get().getStoreEntries().stream()
                .anyMatch(entry -> {
                    if (entry.getStore() instanceof GitForWindowsStore d) {
                        return existing.ref().equals(d.getHost());
                    }

                    return false;
                });
        if (exists) {
            return null;
        }

        // -2147483646 is the HKEY_LOCAL_MACHINE hive
        var loc64 = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(-2147483646, "SOFTWARE\\GitForWindows", "InstallPath");
        // With no InstallPath value there is no installation to add, signalled by null.
        if (loc64.isEmpty()) {
            return null;
        }

        return new ScanOpportunity(this, "proc.gitWindows", false);
    }

    @Override
    public void scan(DataStoreEntry input, ShellControl sc) {
        // The value is read again here, and get() relies on create having found it present.
        var loc64 = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(-2147483646, "SOFTWARE\\GitForWindows", "InstallPath");
        // Using the input's reference as host ties the store to this connection and makes create's
        // duplicate check see it next time.
        var entry = DataStorage.get()
                .addStoreIfNotPresent(
                        input,
                        "Git For Windows",
                        GitForWindowsStore.builder()
                                .host(input.ref())
                                .location(loc64.get())
                                .build());
        // Validation of the added entry throws out of scan if it fails.
        entry.validateOrThrow();
    }
}
