package io.miraria.ext.proc.aws;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

/**
 * The connection type of one EC2 instance, reached over SSH, so that the host can load and save its entries
 * and show them below the entry they belong to.
 */
public final class AwsEc2InstanceProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "awsEc2Instance";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsEc2InstanceStore.class);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // The instance is shown below the entry its parent reference points to; the store must be
        // an AwsEc2InstanceStore.
        return entry.getStore().<AwsEc2InstanceStore>asNeeded().getParent().get();
    }
}
