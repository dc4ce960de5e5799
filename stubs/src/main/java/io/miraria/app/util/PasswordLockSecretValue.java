// Stand-in for the host application's PasswordLockSecretValue: a secret sealed (AES-GCM) with the key its subclass gives.
package io.miraria.app.util;

import io.miraria.core.SecretValue;

import javax.crypto.SecretKey;

public abstract class PasswordLockSecretValue implements SecretValue {

    private final char[] secret;

    protected PasswordLockSecretValue(char[] secret) {
        this.secret = secret.clone();
    }

    protected abstract SecretKey getSecretKey();

    /** The sealed text (a new random IV each time). */
    public String getEncryptedValue() {
        return EncryptionKey.seal(getSecretKey(), new String(secret));
    }

    @Override
    public String getSecretValue() {
        return new String(secret);
    }
}
