/*
 * Adds WSL discovery to Windows hosts. create offers a scan only on Windows shells, passing the
 * negation of WslHelper.isAvailable as its third argument, and scan places a single WslCmdStore
 * under the host and refreshes it to list distributions.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public class WslScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry parent, ShellControl sc) {
        // Returning null offers no scan at all on non-Windows systems.
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        return new ScanOpportunity(this, "windowsSubsystem", !WslHelper.isAvailable(sc));
    }

    @Override
    public void scan(DataStoreEntry input, ShellControl sc) throws Exception {
        // Reuses an existing WslCmdStore child if one is present, so repeated scans do not
        // duplicate it.
        var usersEntry = DataStorage.get()
                .addStoreIfNotPresent(
                        input,
                        "WSL distributions",
                        WslCmdStore.builder().host(input.ref()).build());
        // Filling in the distributions happens here; a failure is thrown to the caller.
        DataStorage.get().refreshChildrenOrThrow(usersEntry);
    }
}
