/*
 * Fills password prompts with a secret from the configured retrieval strategy; an empty result
 * supplies nothing for the prompt.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.util.SecretQuery;
import io.miraria.app.secret.SecretQueryFilter;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.app.util.SecretQueryResult;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.SecretValue;

import java.util.Optional;

final class PasswordPromptFilter implements SecretQueryFilter {

    private boolean enabled;
    private SecretRetrievalStrategy retrievalStrategy;

    PasswordPromptFilter(boolean enabled, SecretRetrievalStrategy retrievalStrategy) {
        this.enabled = enabled;
        this.retrievalStrategy = retrievalStrategy;
    }

    @Override
    public Optional<SecretValue> filter(SecretQueryProgress progress, String prompt) {
        var matches = !prompt.toLowerCase().contains("username")
            && prompt.toLowerCase().contains("password");
        if (!matches) {
            return Optional.empty();
        }

        // prepareGitCommand enables the filter only after the strategy passed checkComplete, so
        // retrievalStrategy is non-null past this check.
        if (!enabled) {
            return Optional.empty();
        }

        SecretQuery query = retrievalStrategy.query();
        if (query == null) {
            return Optional.empty();
        }

        SecretQueryResult r = query.query(prompt);
        if (r.getSecret() == null) {
            return Optional.empty();
        }

        return Optional.of(r.getSecret());
    }
}
