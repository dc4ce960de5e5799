/*
 * Caches PINs requested by ssh prompts for security-key files, for the lifetime of the process.
 * queryPin recognises a PIN prompt in ssh output and maps its key file to a slot under a per-run
 * session UUID. It then returns the cached secret unless a fresh query is forced; otherwise it
 * asks the user through an askpass dialog and caches an accepted answer. Static state is shared,
 * and synchronized serialises access to the path list and the slot numbering.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.cred.InPlaceKeyStrategy;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.SecretReference;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQueryResult;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.util.AskpassAlert;
import io.miraria.core.FilePath;
import io.miraria.core.SecretValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SshPinCache {

    private static final UUID sessionId = UUID.randomUUID();
    private static final List<FilePath> knownKeyPaths = new ArrayList<>();

    public static synchronized Optional<SecretValue> queryPin(String output, boolean forceQuery) {
        // Returns empty when preferences are not yet loaded or PIN caching is turned off, leaving
        // the prompt to other handling.
        if (AppPrefs.get() == null) {
            return Optional.empty();
        }

        if (AppPrefs.get().disableSshPinCaching().get()) {
            return Optional.empty();
        }

        if (!output.contains("Enter PIN for")) {
            return Optional.empty();
        }

        // For "Enter PIN for ECDSA-SK key ~/.ssh/id_ecdsa_sk:", group 2 is "key
        // ~/.ssh/id_ecdsa_sk" and group 3 is the path alone.
        var pattern = Pattern.compile("Enter PIN for (\\S+) (key (.+)):");
        var matcher = pattern.matcher(output);
        if (!matcher.find()) {
            return Optional.empty();
        }

        var filePath = FilePath.of(matcher.group(3));
        int index;
        // Slots follow first-seen order and paths are never removed, so a path keeps its index.
        // The second distinct key file gets index 1, which becomes slot 201.
        if (!knownKeyPaths.contains(filePath)) {
            index = knownKeyPaths.size();
            knownKeyPaths.add(filePath);
        } else {
            index = knownKeyPaths.indexOf(filePath);
        }

        // Each key file gets its own cache slot, offset by 200
        var key = new SecretReference(sessionId, 200 + index);
        var cached = SecretManager.get(key);
        if (!forceQuery && cached.isPresent()) {
            return cached;
        }

        var name = InPlaceKeyStrategy.isInPlaceKey(filePath.getFileName())
                ? "key"
                : "key " + filePath.getFileName();
        // The "key <path>" part of the prompt is replaced by "key" for in-place keys or by "key"
        // plus the file name, shortening the prompt shown to the user.
        var newOutput = output.replace(matcher.group(2), name);
        var secretResult = AskpassAlert.queryRaw(newOutput, null, true);
        // Only a normally answered query is cached and returned; any other state yields empty and
        // caches nothing.
        if (secretResult.getState() == SecretQueryState.NORMAL) {
            SecretManager.cache(key, secretResult.getSecret(), null);
            return Optional.of(secretResult.getSecret());
        }

        return Optional.empty();
    }
}
