package io.miraria.ext.proc.aws;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

/**
 * The connection type of an AWS CLI profile (listed by the AWS connections entry), so that the host can load and save its entries
 * and show them below the entry they belong to.
 */
public final class AwsProfileProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "awsProfile";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsProfileStore.class);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // Profiles are shown below the entry of their install reference, not a parent; the store
        // must be an AwsProfileStore.
        return entry.getStore().<AwsProfileStore>asNeeded().getInstall().get();
    }
}
