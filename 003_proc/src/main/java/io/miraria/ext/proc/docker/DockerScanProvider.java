/*
 * Offers a Docker container scan for a host entry and, when run, adds a Docker command store under
 * that entry and refreshes its children.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class DockerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        // Container entries get no scan opportunity.
        if (entry.getStore() instanceof DockerContainerStore) {
            return null;
        }

        // A docker command that is actually podman is handled elsewhere
        var program = sc.view().findProgram("docker");
        if (program.isPresent() && program.get().toString().toLowerCase().contains("podman")) {
            return null;
        }

        var rootless = new DockerCommandView(sc).isRootless();
        // The opportunity's flag is the negation of the rootless check.
        return new ScanOpportunity(this, "dockerContainers", !rootless);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        var cmd = DockerCmdStore.builder()
                .host(entry.ref())
                .build();
        // Added under the scanned entry only when not already present.
        var cmdEntry = DataStorage.get()
                .addStoreIfNotPresent(entry, "Docker containers", cmd);

        try {
            DataStorage.get().refreshChildrenOrThrow(cmdEntry);
        } catch (ProcessOutputException ex) {
            // Docker versions without --format support cannot be listed, so drop the entry again
            if (ex.getOutput().contains("unknown flag: --format")) {
                DataStorage.get().deleteStoreEntry(cmdEntry);
            } else {
                // Any other process failure propagates and leaves the entry in place.
                throw ex;
            }
        }
    }
}
