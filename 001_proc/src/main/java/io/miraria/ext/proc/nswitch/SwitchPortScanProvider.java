/*
 * Offers a network-switch port scan for shells whose dialect is an NswitchShellDialect and ignores
 * all other shells. Running the scan creates a group store for the scanned entry, tagged with the
 * shell dialect's id. It adds that store under the name "Network ports" and then refreshes the
 * store's children.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public class SwitchPortScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) {
        if (!(shellControl.getShellDialect() instanceof NswitchShellDialect)) {
            // Null means this provider offers no scan for the shell.
            return null;
        }

        return new ScanOpportunity(this, "networkSwitchPorts",
                false, shellControl.getShellDialect().getLicenseFeatureId());
    }

    @Override
    public boolean requiresFullShell() {
        return false;
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) {
        ShellDialect type = shellControl.getShellDialect();
        NswitchGroupStore config = NswitchGroupStore.builder()
                .parent(entry.ref())
                .dialect(type.getId())
                .build();
        // Adds the group only if it is not already present, so scanning again does not add a
        // second group.
        var groupEntry = DataStorage.get().addStoreIfNotPresent(entry, "Network ports", config);
        DataStorage.get().refreshChildren(groupEntry);
    }
}
