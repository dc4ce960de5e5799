package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.secret.SecretQueryFilter;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.SecretValue;

import java.util.Optional;

/**
 * Askpass filter for the prompts of the ssh client that are not the configured password or key
 * passphrase: security key and PKCS#11 PINs (cached per prompt by SshPinCache) and the yes/no
 * question ssh asks for an unknown host key when new keys are not accepted automatically. Every
 * other prompt is left to the request's queries.
 */
public final class SecretPromptHandler<T> implements SecretQueryFilter {

    @Override
    public Optional<SecretValue> filter(SecretQueryProgress progress, String prompt) {
        // A null prompt is nothing to answer; empty leaves it to the other queries.
        if (prompt == null) {
            return Optional.empty();
        }

        if (prompt.contains("Enter PIN for")) {
            // PINs are answered from the per-prompt cache, not from the configured password.
            return SshPinCache.queryPin(prompt);
        }

        // "Are you sure you want to continue connecting (yes/no/[fingerprint])?"
        if (prompt.contains("(yes/no")) {
            var accepted = AppDialog.confirm("sshHostKeyQuestion", AppI18n.observable(prompt.strip()));
            // ssh reads the answer as typed text, so the literal word is returned as the secret.
            return Optional.of(InPlaceSecretValue.of(accepted ? "yes" : "no"));
        }

        // Empty means not handled here, so the request's own queries decide.
        return Optional.empty();
    }
}
