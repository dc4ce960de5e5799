/*
 * Detects an MSYS2 install on a Windows host through the current user's Uninstall registry keys.
 * create offers a scan only when the host has no MSYS2 store yet, a key has a value equal to
 * "MSYS2", and that key has a DisplayIcon value. scan repeats the same registry lookups, derives
 * the install directory from the icon path, adds the store, and validates it.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

public final class Msys2ScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        // Returning null means no scan opportunity for this host.
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // Every stored entry is checked, and any Msys2Store whose host reference equals this entry
        // suppresses the offer.
        var exists = DataStorage.get().getStoreEntries().stream().anyMatch(dataStoreEntry -> {
            if (dataStoreEntry.getStore() instanceof Msys2Store msys2Store) {
                return entry.ref().equals(msys2Store.getHost());
            }
            return false;
        });
        if (exists) {
            return null;
        }

        // The search walks the subkeys under HKEY_CURRENT_USER for a value equal to "MSYS2" and
        // yields the matching key.
        var key = WindowsRegistry.ofShell(sc)
                .findKeyForEqualValueMatchRecursive(
                        WindowsRegistry.HKEY_CURRENT_USER,
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                        "MSYS2");
        if (key.isEmpty()) {
            return null;
        }

        // A matching key without a DisplayIcon value gives no install path, so no scan is offered.
        var icon = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(key.get().getHkey(), key.get().getKey(), "DisplayIcon");
        if (icon.isEmpty()) {
            return null;
        }

        return new ScanOpportunity(this, "proc.msys2", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) {
        // Requires the key and icon that create found; if either is gone now, get() throws
        // NoSuchElementException.
        var key = WindowsRegistry.ofShell(sc)
                .findKeyForEqualValueMatchRecursive(
                        WindowsRegistry.HKEY_CURRENT_USER,
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                        "MSYS2");

        var icon = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(key.get().getHkey(), key.get().getKey(), "DisplayIcon");
        // The location is the icon file's parent directory, so an icon at C:\msys64\msys2.exe
        // gives C:\msys64, which Msys2Store later extends with usr and bin.
        var store = Msys2Store.builder()
                .host(entry.ref())
                .location(FilePath.of(icon.get()).getParent().toString())
                .build();
        // validateOrThrow then checks the entry and throws if it is invalid.
        DataStoreEntry e = DataStorage.get().addStoreIfNotPresent(entry, "MSYS2", store);
        e.validateOrThrow();
    }
}
