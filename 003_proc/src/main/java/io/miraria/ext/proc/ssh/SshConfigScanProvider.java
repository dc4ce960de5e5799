/*
 * Discovers SSH config files on the local machine and adds each as a config file group entry under
 * it. create decides whether the scan is offered for a given parent at all. scan then reads the
 * per-user config and the system-wide config in turn, and registers and refreshes an entry for
 * every file that holds host entries.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class SshConfigScanProvider extends ScanProvider {
    @Override
    public ScanOpportunity create(DataStoreEntry parent, ShellControl sc) {
        var localId = DataStorage.get().local();
        // Only the local machine entry gets this scan, and any other parent yields no opportunity.
        if (!localId.equals(parent)) {
            return null;
        }

        // The third argument is true when no ssh program is found or the user's config file does
        // not exist.
        return new ScanOpportunity(
                this,
                "sshConfig",
                !SshHostChecks.hasSshProgram(sc)
                        || !sc.view().fileExists(SshConfig.getUserConfigPath(sc)));
    }

    @Override
    public void scan(DataStoreEntry parent, ShellControl p) {
        var config = SshConfig.getUserConfigPath(p);
        var cfg = SshConfig.read(p, config);
        // A parsed config seems to always include its global entry, so a count above one means the
        // file has at least one host entry. addStoreIfNotPresent keeps repeated scans from
        // creating duplicates. refreshChildren then fills the group with the hosts from the file.
        if (cfg.getConfigEntries().size() > 1) {
            var e = DataStorage.get()
                    .addStoreIfNotPresent(
                            parent,
                            "SSH config",
                            SshConfigFileStore.builder()
                                    .configFile(ContextualFileReference.of(config))
                                    .build());
            DataStorage.get().refreshChildren(e);
        }

        // The system-wide config is checked the same way, independently of whether the user config
        // was added.
        var globalFile = SshConfig.getSystemConfigPath(p);
        var globalCfg = SshConfig.read(p, globalFile);
        if (globalCfg.getConfigEntries().size() > 1) {
            var e = DataStorage.get()
                    .addStoreIfNotPresent(
                            parent,
                            "SSH system config",
                            SshConfigFileStore.builder()
                                    .configFile(ContextualFileReference.of(globalFile))
                                    .build());
            DataStorage.get().refreshChildren(e);
        }
    }
}
