/*
 * Decides whether SSH config discovery is worth offering on a shell and performs it. create
 * disables the opportunity when no ssh program is found or neither the user nor the system config
 * has more than one host block. scan checks both files with the same threshold, adds an
 * SshConfigFileStore under the scanned entry for each qualifying file and refreshes its children.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class SshConfigScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry store, ShellControl sc) {
        boolean disabled = false;
        if (sc.view().findProgram("ssh").isEmpty()) {
            disabled = true;
        }

        var userConfig = SshConfigFile.getUserConfigFile(sc);
        var systemConfig = SshConfigFile.getSystemConfigFile(sc);
        if (!disabled) {
            // Short-circuiting means a file is loaded only if it exists; one block or fewer, such
            // as a lone match-all block, counts as no hosts.
            var noUserHosts = !sc.view().fileExists(userConfig) || SshConfigFile.load(sc, userConfig).getHosts().size() <= 1;
            var noSystemHosts = !sc.view().fileExists(systemConfig) || SshConfigFile.load(sc, systemConfig).getHosts().size() <= 1;
            disabled = noUserHosts && noSystemHosts;
        }

        return new ScanOpportunity(
                this,
                "sshConfig", disabled);
    }

    @Override
    public void scan(DataStoreEntry store, ShellControl shellProcessControl) {
        var userConfig = SshConfigFile.getUserConfigFile(shellProcessControl);
        var config = SshConfigFile.load(shellProcessControl, userConfig);
        // Unlike create, scan loads without an existence check before applying the same
        // more-than-one-block rule.
        if (config.getHosts().size() > 1) {
            var storeToAdd = DataStorage.get().addStoreIfNotPresent(store, "SSH config", SshConfigFileStore.builder()
                    .host(store.ref())
                    .configFile(ContextualFileReference.of(userConfig))
                    .build());
            // Refreshing right after adding lists the file's hosts without waiting for a later
            // refresh.
            DataStorage.get().refreshChildren(storeToAdd);
        }

        var sysConfig = SshConfigFile.getSystemConfigFile(shellProcessControl);
        var sysConfigFile = SshConfigFile.load(shellProcessControl, sysConfig);
        if (sysConfigFile.getHosts().size() > 1) {
            var sysStoreToAdd = DataStorage.get().addStoreIfNotPresent(store, "SSH system config", SshConfigFileStore.builder()
                    .host(store.ref())
                    .configFile(ContextualFileReference.of(sysConfig))
                    .build());
            DataStorage.get().refreshChildren(sysStoreToAdd);
        }
    }
}
