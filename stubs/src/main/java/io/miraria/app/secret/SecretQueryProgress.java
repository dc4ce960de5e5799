// Stand-in for the host application's SecretQueryProgress: the state of one askpass request; each call takes the next query.
package io.miraria.app.secret;

import io.miraria.app.process.CountDown;
import io.miraria.app.process.SecretReference;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQuery;
import io.miraria.core.SecretValue;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;

@Getter
public final class SecretQueryProgress {

    private final UUID request;
    private final UUID secretId;
    private final List<SecretQuery> queries;
    private final SecretQuery fallback;
    private final CountDown countDown;
    private final boolean interactive;
    private int advanced;
    private int index;

    // Asked first for each prompt; an answer from a filter does not use up a query.
    @lombok.Setter
    private List<SecretQueryFilter> filters = List.of();

    public SecretQueryProgress(
            UUID request, UUID secretId, List<SecretQuery> queries, SecretQuery fallback, CountDown countDown, boolean interactive) {
        this.request = request;
        this.secretId = secretId;
        this.queries = queries;
        this.fallback = fallback;
        this.countDown = countDown;
        this.interactive = interactive;
    }

    /** Moves the progress shown for this request forward by n steps. */
    public synchronized void preAdvance(int n) {
        advanced += n;
    }

    /** Answers one askpass call: a cached secret if present, otherwise the next query. */
    public synchronized Optional<SecretValue> process(String prompt) {
        for (var f : filters) {
            var answer = f.filter(this, prompt);
            if (answer.isPresent()) {
                return answer;
            }
        }
        var ref = new SecretReference(secretId, index);
        var cached = SecretManager.get(ref);
        var query = index < queries.size() ? queries.get(index) : fallback;
        index++;
        if (cached.isPresent()) {
            return cached;
        }
        var result = query != null ? query.query(prompt) : null;
        if (result == null || result.getSecret() == null) {
            return Optional.empty();
        }
        SecretManager.cache(ref, result.getSecret(), null);
        return Optional.of(result.getSecret());
    }
}
