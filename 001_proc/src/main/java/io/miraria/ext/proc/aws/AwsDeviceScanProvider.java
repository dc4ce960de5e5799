/*
 * Offers and runs a scan that adds an AWS connections entry under a section, but only for local
 * shells. create returns null for remote shells; otherwise it passes the negation of the CLI
 * view's isInstalled() into the opportunity. scan adds the install store if absent, then refreshes
 * its children unless profile creation is still required.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class AwsDeviceScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry section, ShellControl sc) {
        if (!sc.isLocal()) {
            return null;
        }

        var view = AwsCommandView.fromStore(null);
        return new ScanOpportunity(this, "awsDeviceScan", !view.isInstalled(), "aws");
    }

    @Override
    public void scan(DataStoreEntry section, ShellControl sc) {
        var install = AwsInstallStore.builder().build();
        var entry = DataStorage.get().addStoreIfNotPresent(section, "AWS connections", install);
        if (!install.requiresProfileCreation()) {
            DataStorage.get().refreshChildren(entry);
        }
    }
}
