/*
 * Forwards each askpass prompt to the askpass query of an ssh identity strategy, fetched afresh on
 * every call. GitCommandBuilder puts it first in the query list when that strategy expects a
 * query; answers are not cached, and failures are retried.
 */
package io.miraria.ext.proc.git;

import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.app.util.SecretQuery;
import io.miraria.app.util.SecretQueryResult;

import java.time.Duration;

final class StrategyAskpassQuery implements SecretQuery {

    private SshIdentityStrategy strategy;

    StrategyAskpassQuery(SshIdentityStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public SecretQueryResult query(String prompt) {
        return strategy.getAskpassStrategy().query().query(prompt);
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
