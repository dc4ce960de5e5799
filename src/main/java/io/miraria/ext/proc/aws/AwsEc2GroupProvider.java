package io.miraria.ext.proc.aws;

import io.miraria.app.ext.DataStoreProvider;

import java.util.List;

/**
 * The connection type of the EC2 instances of a profile, so that the host can load and save its entries.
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
}
