/*
 * Finds SSH config files on a scanned host and adds them as SshConfigFileStore entries under it.
 * The opportunity flag is set when the host has no ssh program or no user config file. Scanning
 * checks the user config and then the system config, and adds and refreshes an entry for each file
 * that parses to more than one host entry.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public class SshConfigScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) {
        return new ScanOpportunity(this,
                "sshConfig",
                shellControl.view().findProgram("ssh").isEmpty() || !shellControl.view().fileExists(SshOptions.getUserConfigPath(shellControl)));
    }

    @Override
    public void scan(DataStoreEntry host, ShellControl sc) {
        var file = SshOptions.getUserConfigPath(sc);
        // A file with zero or one parsed entry is skipped; an entry already present under the same
        // name is reused, and its children are refreshed either way.
        if (SshOptions.parse(sc, file).getHostEntries().size() > 1) {
            var config = DataStorage.get().addStoreIfNotPresent(host, "SSH config", SshConfigFileStore.builder()
                    .host(host.ref())
                    .configFile(ContextualFileReference.of(file))
                    .build());
            DataStorage.get().refreshChildren(config);
        }

        var file2 = SshOptions.getSystemConfigPath(sc);
        if (SshOptions.parse(sc, file2).getHostEntries().size() > 1) {
            var config2 = DataStorage.get().addStoreIfNotPresent(host, "SSH system config", SshConfigFileStore.builder()
                    .host(host.ref())
                    .configFile(ContextualFileReference.of(file2))
                    .build());
            DataStorage.get().refreshChildren(config2);
        }
    }
}
