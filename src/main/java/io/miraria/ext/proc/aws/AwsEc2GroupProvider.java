package io.miraria.ext.proc.aws;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

/**
 * The connection type of the EC2 instances of a profile, so that the host can load and save its entries
 * and show them below the entry they belong to.
 */
public final class AwsEc2GroupProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "awsEc2Group";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsEc2GroupStore.class);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // The group is shown below the entry its parent reference points to; the store must be an
        // AwsEc2GroupStore.
        return entry.getStore().<AwsEc2GroupStore>asNeeded().getParent().get();
    }
}
