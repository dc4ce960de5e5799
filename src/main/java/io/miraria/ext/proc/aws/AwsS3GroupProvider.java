package io.miraria.ext.proc.aws;

import io.miraria.app.ext.DataStoreProvider;

import java.util.List;

/**
 * The connection type of the S3 buckets of a profile, so that the host can load and save its entries.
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
}
