// Stand-in for the host application's SecretQueryResult: the answer to a secret query; a null secret means cancelled.
package io.miraria.app.util;

import io.miraria.app.secret.SecretQueryState;
import io.miraria.core.SecretValue;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class SecretQueryResult {

    SecretValue secret;
    SecretQueryState state;

    public SecretQueryResult(SecretValue secret) {
        this(secret, secret != null ? SecretQueryState.NORMAL : SecretQueryState.CANCELLED);
    }
}
