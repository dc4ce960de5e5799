// Stand-in for the host application's SecretReference: points at a stored secret (id plus sub-index).
package io.miraria.app.process;

import java.util.UUID;

import lombok.Value;

@Value
public class SecretReference {

    UUID secretId;
    int subId;

    public static SecretReference ofUuid(UUID secretId) {
        return new SecretReference(secretId, 0);
    }
}
