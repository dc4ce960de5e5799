/*
 * Offers a scan named "k8sClusters" for a shell-backed entry. When the scan runs, it attaches a
 * "Kubernetes clusters" command store under that entry and refreshes the store's child clusters.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class K8sClustersScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        // The third argument is the negation of whether kubectl is available on the given shell.
        return new ScanOpportunity(this, "k8sClusters", !new Kubectl(sc).isAvailable());
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        // The store is added only if it is not already present, and the scanned entry is its host.
        var clusters = DataStorage.get()
                .addStoreIfNotPresent(
                        entry,
                        "Kubernetes clusters",
                        K8sCmdStore.builder().host(entry.ref()).build());
        try {
            DataStorage.get().refreshChildrenOrThrow(clusters);
        } catch (ProcessOutputException ex) {
            // A missing current context is not treated as a failure
            if (ex.getOutput().contains("current-context is not set")) {
                return;
            }
            // Any other process output failure propagates out of scan unchanged.
            throw ex;
        }
    }
}
