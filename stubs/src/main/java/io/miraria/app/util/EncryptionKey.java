// Stand-in for the host application's EncryptionKey: AES keys derived from a passphrase (PBKDF2), and AES-GCM text sealing.
package io.miraria.app.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

public final class EncryptionKey {

    private static final int ITERATIONS = 65536;
    private static final byte[] LEGACY_SALT = "miraria-lock".getBytes(StandardCharsets.UTF_8);

    private EncryptionKey() {}

    /** The 256-bit AES key of a passphrase, salted with the given bytes (the vault key). */
    @SneakyThrows
    public static SecretKey getEncryptedKey(char[] password, byte[] salt) {
        var spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        var bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(bytes, "AES");
    }

    /** The key of the older lock setting: from the passphrase alone. */
    public static SecretKey getLegacyEncryptedKey(char[] password) {
        return getEncryptedKey(password, LEGACY_SALT);
    }

    // Base64 of a random 12-byte IV followed by the AES-GCM cipher text.
    @SneakyThrows
    static String seal(SecretKey key, String text) {
        var iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        var ct = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        var all = Arrays.copyOf(iv, iv.length + ct.length);
        System.arraycopy(ct, 0, all, iv.length, ct.length);
        return Base64.getEncoder().encodeToString(all);
    }

    // Null when the text was not sealed with this key.
    static String open(SecretKey key, String sealed) {
        try {
            var all = Base64.getDecoder().decode(sealed);
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
