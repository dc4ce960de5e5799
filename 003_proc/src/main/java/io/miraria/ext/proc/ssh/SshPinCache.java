/*
 * Caches SSH PIN entries for the running process so that a repeated PIN prompt is answered without
 * asking again. All calls share the prompt list and the random session id and are serialized by
 * the class lock.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.SecretReference;
import io.miraria.app.util.SecretManager;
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

    /**
     * Returns empty without asking when preferences are not loaded, PIN caching is disabled, or
     * the prompt lacks "Enter PIN for". Each distinct prompt text keeps the index it got when
     * first seen, giving cache slot 200 plus that index. The first prompt maps to 200, a second to
     * 201, and a repeat of the first to 200 again.
     */
    public static synchronized Optional<SecretValue> queryPin(String prompt) {
        if (AppPrefs.get() == null) {
            return Optional.empty();
        }

        if (AppPrefs.get().disableSshPinCaching().get()) {
            return Optional.empty();
        }

        if (!prompt.contains("Enter PIN for")) {
            return Optional.empty();
        }

        int id;
        if (pinPrompts.contains(prompt)) {
            id = pinPrompts.indexOf(prompt);
        } else {
            id = pinPrompts.size();
            pinPrompts.add(prompt);
        }

        var ref = new SecretReference(sessionId, 200 + id);
        var cached = SecretManager.get(ref);
        if (cached.isPresent()) {
            return cached;
        }

        // Only an answer in NORMAL state is cached. Any other state returns empty and stores
        // nothing, so the next call asks again.
        var r = AskpassAlert.queryRaw(prompt, null, false);
        if (r.getState() == SecretQueryState.NORMAL) {
            SecretManager.cache(ref, r.getSecret(), null);
            return Optional.of(r.getSecret());
        } else {
            return Optional.empty();
        }
    }
}
