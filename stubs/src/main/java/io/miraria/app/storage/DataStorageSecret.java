// Stand-in for the host application's DataStorageSecret: a secret saved with its scope; no vault key here, so kept as in-place text.
package io.miraria.app.storage;

import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.util.EncryptionToken;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;

import lombok.Value;

@Value
public class DataStorageSecret {

    EncryptionToken encryptedToken;
    InPlaceSecretValue internalSecret;

    /** Reads {"secret": <in-place value>, "scope": "vault"|"user"}; anything unreadable gives null. */
    public static DataStorageSecret deserialize(JsonNode node) {
        try {
            var secret = JacksonMapper.getDefault().treeToValue(node.required("secret"), InPlaceSecretValue.class);
            var scope = node.path("scope").asText("vault");
            var token = EncryptionToken.builder()
                    .vault(scope.equals("vault"))
                    .user(scope.equals("user"))
                    .build();
            return new DataStorageSecret(token, secret);
        } catch (Exception e) {
            return null;
        }
    }
}
