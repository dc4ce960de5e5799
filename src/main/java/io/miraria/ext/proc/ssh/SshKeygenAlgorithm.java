package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.core.SecretValue;

import java.nio.file.Path;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * A key type offered by the key generation dialog; generating runs
 * {@code ssh-keygen -q -t <type> [-b <bits>] -C <comment> -N <passphrase> -f <file>} in the local
 * shell, which writes the private key to the file and the public key next to it with ".pub".
 */
public interface SshKeygenAlgorithm {

    /** The choices, as classes, in the order the dialog lists them. */
    static List<Class<?>> algorithms() {
        return List.of(Ed25519.class, Ecdsa.class, Rsa.class);
    }

    String getType();

    /** Key size in bits, or 0 to keep ssh-keygen's default. */
    default int getBits() {
        return 0;
    }

    default void generate(String comment, SecretValue passphrase, Path file) throws Exception {
        var cmd = CommandBuilder.of().add("ssh-keygen", "-q", "-t", getType());
        // With 0 no -b is passed and ssh-keygen keeps its default size; ed25519 keys have a fixed
        // size anyway.
        if (getBits() > 0) {
            cmd.add("-b", String.valueOf(getBits()));
        }
        // A null comment becomes an empty -C, so the key never gets ssh-keygen's default comment.
        cmd.add("-C").addQuoted(comment != null ? comment : "");
        var secret = passphrase != null ? passphrase.getSecretValue() : "";
        cmd.add("-N");
        // -N is always given, so ssh-keygen never prompts; an empty value writes an unencrypted
        // key.
        if (secret.isEmpty()) {
            // PowerShell needs the empty argument quoted twice
            cmd.add(sc -> sc != null && ShellDialects.isPowershell(sc) ? "'\"\"'" : "\"\"");
        } else {
            cmd.addQuoted(secret);
        }
        cmd.add("-f").addFile(file.toString());
        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            var c = sc.command(cmd);
            // Only a real passphrase on the command line makes the command sensitive.
            if (!secret.isEmpty()) {
                c.sensitive();
            }
            c.execute();
        }
    }

    /**
     * No fields, so all instances of one key type are equal and a selection compares by type.
     */
    @EqualsAndHashCode
    final class Ed25519 implements SshKeygenAlgorithm {

        @Override
        public String getType() {
            return "ed25519";
        }
    }

    @EqualsAndHashCode
    final class Ecdsa implements SshKeygenAlgorithm {

        @Override
        public String getType() {
            return "ecdsa";
        }

        @Override
        public int getBits() {
            // 521 is the largest of the ecdsa curve sizes ssh-keygen accepts (256, 384, 521).
            return 521;
        }
    }

    @EqualsAndHashCode
    final class Rsa implements SshKeygenAlgorithm {

        @Override
        public String getType() {
            return "rsa";
        }

        @Override
        public int getBits() {
            return 4096;
        }
    }
}
