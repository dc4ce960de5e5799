/*
 * Passes each ssh prompt from git to the SSH identity's own askpass strategy. It has no cache
 * duration, retries on failure and needs user interaction.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.util.SecretQuery;
import io.miraria.app.util.SecretQueryResult;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.time.Duration;

final class StrategySecretQuery implements SecretQuery {

    private SshIdentityStrategy strategy;

    StrategySecretQuery(SshIdentityStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public SecretQueryResult query(String prompt) {
        // The prompt text is passed on unchanged. configureCommand only creates this query when
        // the identity has an askpass strategy.
        var result = strategy.getAskpassStrategy().query().query(prompt);
        return result;
    }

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
