// Stand-in for the host application's PasswordManager: an external password manager chosen in the settings (none here).
package io.miraria.app.pwman;

import io.miraria.core.SecretValue;

import lombok.Value;

public interface PasswordManager {

    /** The example key shown in an empty key field. */
    String getKeyPlaceholder();

    /** The entry stored under the key, null when there is none. */
    CredentialResult retrieveCredentials(String key);

    @Value
    class CredentialResult {
        String username;
        SecretValue password;
    }
}
