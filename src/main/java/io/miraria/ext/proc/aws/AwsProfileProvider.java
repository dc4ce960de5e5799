package io.miraria.ext.proc.aws;

import io.miraria.app.ext.DataStoreProvider;

import java.util.List;

/**
 * The connection type of an AWS CLI profile (listed by the AWS connections entry), so that the host can load and save its entries.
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
}
