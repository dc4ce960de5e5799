package io.miraria.ext.proc.aws;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

/**
 * The connection type of the S3 buckets of a profile, so that the host can load and save its entries
 * and show them below the entry they belong to.
 */
public final class AwsS3GroupProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "awsS3Group";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsS3GroupStore.class);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // The bucket group is shown below the entry its parent reference points to; the store must
        // be an AwsS3GroupStore.
        return entry.getStore().<AwsS3GroupStore>asNeeded().getParent().get();
    }
}
