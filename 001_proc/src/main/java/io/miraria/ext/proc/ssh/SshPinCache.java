/*
 * Answers security-key PIN prompts and stores each entered PIN in the secret manager under a
 * reference tied to a session id created once when the class loads, so a repeated prompt is
 * answered without asking again. Nothing is cached when preferences are not loaded or when PIN
 * caching is disabled in them.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.SecretReference;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.util.AskpassAlert;
import io.miraria.core.SecretValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class SshPinCache {

    private static final UUID sessionId = UUID.randomUUID();
    private static final List<String> pinPrompts = new ArrayList<>();

    public static synchronized Optional<SecretValue> getCachedPin(String prompt) {
        if (AppPrefs.get() == null) {
            return Optional.empty();
        }

        if (!AppPrefs.get().disableSshPinCaching().get()
                && prompt.contains("Enter PIN for")) {
            var present = pinPrompts.contains(prompt);
            if (!present) {
                pinPrompts.add(prompt);
            }
            // Each distinct prompt gets its own cache slot
            var index = pinPrompts.indexOf(prompt);
            var ref = new SecretReference(sessionId, index + 200);
            var existing = SecretManager.get(ref);
            if (existing.isPresent()) {
                return existing;
            }

            var passphrase = AskpassAlert.queryRaw(prompt, null, false);
            if (passphrase.getState() == SecretQueryState.NORMAL) {
                SecretManager.cache(ref, passphrase.getSecret(), null);
                return Optional.of(passphrase.getSecret());
            }
        }

        return Optional.empty();
    }
}
