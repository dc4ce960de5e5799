package io.miraria.ext.proc.ssh;

import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.proc.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SshKeygenTest {

    /**
     * Keeps only the key type and its base64 body and drops the comment, so keys with different
     * comments still compare equal. A line of one field throws out of bounds.
     */
    private static String keyOf(String publicKey) {
        var parts = publicKey.strip().split(" ");
        return parts[0] + " " + parts[1];
    }

    @Test
    void generatedPairIsWrittenAndItsPublicKeyShown(@TempDir Path dir) throws Exception {
        Host.get();
        var file = dir.resolve("made.key");
        new SshKeygenAlgorithm.Ed25519().generate("made by test", null, file);

        // ssh-keygen writes the public half beside the private key, under the same name plus
        // ".pub".
        var pub = Files.readString(Path.of(file + ".pub")).strip();
        assertTrue(pub.startsWith("ssh-ed25519 ") && pub.endsWith(" made by test"), pub);
        var shown = SshKeygen.derivePublicKey(InPlaceSecretValue.of(Files.readAllBytes(file)), null);
        assertEquals(keyOf(pub), keyOf(shown));
    }

    @Test
    void passphraseAndKeySizeReachSshKeygen(@TempDir Path dir) throws Exception {
        Host.get();
        var file = dir.resolve("rsa.key");
        new SshKeygenAlgorithm.Rsa().generate("", InPlaceSecretValue.of("two words"), file);

        var p = new ProcessBuilder("ssh-keygen", "-l", "-f", file + ".pub").start();
        // ssh-keygen -l prints the key's bit count first, so "4096 " is the RSA size the generator
        // asked for.
        assertTrue(new String(p.getInputStream().readAllBytes()).startsWith("4096 "));
        var key = InPlaceSecretValue.of(Files.readAllBytes(file));
        var shown = SshKeygen.derivePublicKey(key, new SecretInPlaceStrategy(InPlaceSecretValue.of("two words")));
        assertEquals(keyOf(Files.readString(Path.of(file + ".pub"))), keyOf(shown));
        // Without the passphrase the key does not open: nothing is shown.
        assertNull(SshKeygen.derivePublicKey(key, null));
    }
}
