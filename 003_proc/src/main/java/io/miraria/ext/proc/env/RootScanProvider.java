/*
 * Offers a scan that adds an elevated shell environment under a host, and performs that scan.
 * create rules out Windows hosts, hosts that already have such an entry and hosts without a sudo
 * executable. scan then registers the elevated store under the name "sudo".
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class RootScanProvider extends ScanProvider {

    @Override
    public ScanProvider.ScanOpportunity create(DataStoreEntry store, ShellControl sc) {
        var os = sc.getOsType();
        if (os == OsType.WINDOWS) {
            return null;
        }

        // This builds the same elevated store as scan does, so the lookup finds an entry that an
        // earlier scan added.
        var s = ShellEnvironmentStore.builder().host(store.ref()).elevated(true).build();
        var entry = DataStorage.get().getStoreEntryIfPresent(s, false);
        if (entry.isPresent()) {
            return null;
        }

        if (sc.getSudoCache().getSudoExecutable().isEmpty()) {
            return null;
        }

        // For user id 0 the test succeeds, so isRoot is true and is handed to the opportunity.
        var isRoot = sc.executeSimpleBooleanCommand("test $(id -u) -eq 0");
        return new ScanOpportunity(this, "rootScan", isRoot);
    }

    @Override
    public void scan(DataStoreEntry store, ShellControl sc) {
        var s = ShellEnvironmentStore.builder().host(store.ref()).elevated(true).build();
        DataStorage.get().addStoreIfNotPresent(store, "sudo", s);
    }
}
