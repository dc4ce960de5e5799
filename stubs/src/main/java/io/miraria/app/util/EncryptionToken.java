// Stand-in for the host application's EncryptionToken: which key a saved secret belongs to (vault or user), and sealed token text.
package io.miraria.app.util;

import javax.crypto.SecretKey;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class EncryptionToken {

    boolean vault;
    boolean user;
    // Text sealed with EncryptionKey (e.g. a user's check word); null for scope-only tokens.
    String token;

    /** The token text opened with the key; empty when the key does not fit. */
    public String decode(SecretKey key) {
        var s = token != null ? EncryptionKey.open(key, token) : null;
        return s != null ? s : "";
    }

    /** Drops a cached user token; none is cached here, the key is taken from the user handler each time. */
    public static void invalidateUserToken() {}
}
