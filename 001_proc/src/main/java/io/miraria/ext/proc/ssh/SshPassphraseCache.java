/*
 * Answers ssh key passphrase prompts and keeps each entered passphrase in memory per key path, so
 * a key is asked for once. The method is synchronized, so a second prompt for the same key waits
 * and then finds the cached value.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.util.SecretQuery;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.core.FilePath;
import io.miraria.core.SecretValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public final class SshPassphraseCache {

    private static final Map<FilePath, SecretValue> passphraseCache = new HashMap<>();

    public static synchronized Optional<SecretValue> getPassphrase(String prompt, SecretQuery fileReadQuery) {
        if (prompt.contains("Enter passphrase for key")) {
            // The path is taken from between the quotes, e.g. "Enter passphrase for key
            // '/home/u/.ssh/id_ed25519':" is cached under /home/u/.ssh/id_ed25519; the query shows
            // only the file name. Non-matching prompts return empty.
            var m = Pattern.compile("Enter passphrase for key '(.+)':").matcher(prompt);
            if (m.find()) {
                var file = FilePath.of(m.group(1));
                var existing = passphraseCache.get(file);
                if (existing != null) {
                    return Optional.of(existing);
                }

                if (fileReadQuery == null) {
                    fileReadQuery = SecretQuery.prompt(false);
                }

                var passphrase = fileReadQuery.query(prompt.replace(file.toString(), file.getFileName()));
                if (passphrase.getState() == SecretQueryState.NORMAL) {
                    passphraseCache.put(file, passphrase.getSecret());
                    return Optional.of(passphrase.getSecret());
                }
            }
        }

        return Optional.empty();
    }
}
