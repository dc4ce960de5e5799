// Stand-in for the host application's IdentityMigrationDeserializer: wraps a store's deserializer for older identity layouts; with none here it passes the JSON through.
package io.miraria.ext.base.identity;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;

public final class IdentityMigrationDeserializer extends DelegatingDeserializer {

    public IdentityMigrationDeserializer(JsonDeserializer<?> delegate) {
        super(delegate);
    }

    @Override
    protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
        return new IdentityMigrationDeserializer(newDelegatee);
    }
}
