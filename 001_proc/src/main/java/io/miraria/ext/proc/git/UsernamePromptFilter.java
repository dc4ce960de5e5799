/*
 * Answers username prompts with the configured username and supplies nothing when no non-blank
 * username is set.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.secret.SecretQueryFilter;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.SecretValue;

import java.util.Optional;

final class UsernamePromptFilter implements SecretQueryFilter {

    private boolean hasValue;
    private String value;

    UsernamePromptFilter(boolean hasValue, String value) {
        this.hasValue = hasValue;
        this.value = value;
    }

    @Override
    public Optional<SecretValue> filter(SecretQueryProgress progress, String prompt) {
        var matches = prompt.toLowerCase().contains("username")
            && !prompt.toLowerCase().contains("password");
        if (!matches) {
            return Optional.empty();
        }

        if (!hasValue) {
            return Optional.empty();
        }

        return Optional.of(InPlaceSecretValue.of(value));
    }
}
