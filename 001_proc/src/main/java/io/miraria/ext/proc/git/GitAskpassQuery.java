/*
 * Answers a git or ssh credential prompt by showing the user an askpass dialog. The prompt is
 * first reworded by GitCommandBuilder.scrubPasswordPrompt. The answer is never cached, and a retry
 * is asked for when it fails.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.util.SecretQuery;
import io.miraria.app.util.SecretQueryResult;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.util.AskpassAlert;

import java.time.Duration;

final class GitAskpassQuery implements SecretQuery {

    @Override
    public SecretQueryResult query(String prompt) {
        // While the application is shutting down, no dialog opens and the query reports CANCELLED
        // with no secret.
        if (AppOperationMode.isInShutdown()) {
            return new SecretQueryResult(null, SecretQueryState.CANCELLED);
        }

        var scrubbedPrompt = GitCommandBuilder.scrubPasswordPrompt(prompt);
        return AskpassAlert.queryRaw(scrubbedPrompt, null, false);
    }

    @Override
    public Duration cacheDuration() {
        return null;
    }

    public boolean retryOnFail() {
        return true;
    }

    @Override
    public boolean requiresUserInteraction() {
        return true;
    }

    public boolean respectDontCacheSetting() {
        return false;
    }
}
