// Stand-in for the host application's LocalIdentityStore: a user name and password kept with the connection itself.
package io.miraria.ext.base.identity;

import io.miraria.app.secret.SecretRetrievalStrategy;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class LocalIdentityStore {

    UsernameStrategy username;
    SecretRetrievalStrategy password;
}
