/*
 * Supplies PINs for askpass prompts containing "Enter PIN for", asking the user once per distinct
 * prompt text and reusing the cached answer afterwards. A random session id and a list of seen
 * prompts together name each prompt's secret slot. The method is synchronized so two callers
 * cannot claim the same slot.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.SecretReference;
import io.miraria.app.util.AskpassAlert;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQueryState;
import io.miraria.core.SecretValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class AskpassPinCache {

    // Caches entered PINs per prompt so that the same PIN is not asked for again
    private static final UUID sessionId = UUID.randomUUID();
    private static final List<String> pinPrompts = new ArrayList<>();

    public static synchronized Optional<SecretValue> getPinSecret(String prompt) {
        if (AppPrefs.get() == null
                || AppPrefs.get().disableSshPinCaching().get()) {
            return Optional.empty();
        }

        if (!prompt.contains("Enter PIN for")) {
            return Optional.empty();
        }

        int index;
        if (!pinPrompts.contains(prompt)) {
            index = pinPrompts.size();
            pinPrompts.add(prompt);
        } else {
            index = pinPrompts.indexOf(prompt);
        }

        // Slots follow list order: the first prompt seen uses 200, the second uses 201.
        var ref = new SecretReference(sessionId, index + 200);
        var cached = SecretManager.get(ref);
        if (cached.isPresent()) {
            return cached;
        }

        var askpass = AskpassAlert.queryRaw(prompt, null, false);
        // A cancelled or otherwise abnormal query caches nothing, so the next call asks again.
        if (askpass.getState() != SecretQueryState.NORMAL) {
            return Optional.empty();
        }

        SecretManager.cache(ref, askpass.getSecret(), null);
        return Optional.of(askpass.getSecret());
    }
}
