/*
 * Describes how a vault user proves identity and gets the key that encrypts their vault data.
 * Jackson stores the variant under a "type" property, and "password" is the only registered
 * subtype. A Password keeps only an encrypted token on disk. The key derived from the password is
 * ignored by JSON and is set in memory only by ofPassword() or a successful unlock, so
 * getEncryptionKey() is null on a freshly deserialized instance until one of these runs.
 */
package io.miraria.ext.proc.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.util.EncryptionKey;
import io.miraria.app.util.EncryptionToken;
import io.miraria.app.util.PasswordLockSecretValue;
import io.miraria.core.InPlaceSecretValue;

import javax.crypto.SecretKey;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.jackson.Jacksonized;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(UserAuthMethod.Password.class)})
public interface UserAuthMethod {

    SecretKey getEncryptionKey();

    @Value
    @Jacksonized
    @Builder
    @JsonTypeName("password")
    final class Password implements UserAuthMethod {

        /**
         * The only serialized state: a known value encrypted with the password key, used as a
         * check on later unlocks.
         */
        EncryptionToken encryptedToken;

        @JsonIgnore
        @NonFinal
        SecretKey encryptionKey;

        /**
         * Derives a key from the password and the vault key, then stores the fixed word "miraria"
         * encrypted with it; unlock later checks that word.
         */
        public static Password ofPassword(InPlaceSecretValue password) {
            var userKey = DataStorage.get().getVaultKey();
            // The key depends on both the password and the vault key, so the same password gives
            // different keys in different vaults.
            var passwordKey = EncryptionKey.getEncryptedKey(password.getSecret(), userKey.getEncoded());
            var lock = new PasswordLockSecretValue("miraria".toCharArray()) {
                @Override
                protected SecretKey getSecretKey() {
                    return passwordKey;
                }
            };
            var token = EncryptionToken.builder().token(lock.getEncryptedValue()).build();
            return builder().encryptedToken(token).encryptionKey(passwordKey).build();
        }

        /**
         * Succeeds only if the token decodes to "miraria" with the key derived from this password,
         * and only then keeps that key.
         */
        public boolean unlock(InPlaceSecretValue password) {
            var userKey = DataStorage.get().getVaultKey();
            var passwordKey = EncryptionKey.getEncryptedKey(password.getSecret(), userKey.getEncoded());
            var decoded = encryptedToken.decode(passwordKey);
            if (!decoded.equals("miraria")) {
                return false;
            }

            encryptionKey = passwordKey;
            return true;
        }

        /**
         * Same check as unlock(), but the key is derived from the password alone, without the
         * vault key, for tokens made that way.
         */
        public boolean unlockLegacy(InPlaceSecretValue password) {
            var passwordKey = EncryptionKey.getLegacyEncryptedKey(password.getSecret());
            var decoded = encryptedToken.decode(passwordKey);
            if (!decoded.equals("miraria")) {
                return false;
            }

            encryptionKey = passwordKey;
            return true;
        }
    }
}
