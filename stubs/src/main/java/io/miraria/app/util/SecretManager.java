// Stand-in for the host application's SecretManager: pending askpass requests and the in-memory secret cache.
package io.miraria.app.util;

import io.miraria.app.process.CountDown;
import io.miraria.app.process.SecretReference;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.SecretValue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SecretManager {

    private static final Map<UUID, SecretQueryProgress> PROGRESS = new ConcurrentHashMap<>();
    private static final Map<SecretReference, SecretValue> CACHE = new ConcurrentHashMap<>();

    private SecretManager() {}

    /** Registers the queries that answer the askpass calls of one request, in order; the fallback answers any extra call. */
    public static SecretQueryProgress expectAskpass(
            UUID request,
            UUID secretId,
            List<SecretQuery> queries,
            SecretQuery fallback,
            List<?> filters,
            List<?> formatters,
            CountDown countDown,
            boolean interactive) {
        var p = new SecretQueryProgress(request, secretId, queries, fallback, countDown, interactive);
        p.setFilters(filters.stream()
                .filter(f -> f instanceof io.miraria.app.secret.SecretQueryFilter)
                .map(f -> (io.miraria.app.secret.SecretQueryFilter) f)
                .toList());
        PROGRESS.put(request, p);
        return p;
    }

    public static Optional<SecretQueryProgress> getProgress(UUID request) {
        return Optional.ofNullable(PROGRESS.get(request));
    }

    public static void completeRequest(UUID request) {
        if (request != null) {
            PROGRESS.remove(request);
        }
    }

    /** Keeps the secret for the rest of this run (the duration is not enforced here). */
    public static void cache(SecretReference ref, SecretValue value, Duration duration) {
        CACHE.put(ref, value);
    }

    public static Optional<SecretValue> get(SecretReference ref) {
        return Optional.ofNullable(ref != null ? CACHE.get(ref) : null);
    }

    /** The secret for slot sub of secretId: none, the saved one, or asked for (only when interactive) and kept. */
    public static SecretValue retrieve(
            SecretRetrievalStrategy strategy, String prompt, UUID secretId, int sub, boolean interactive) {
        return switch (strategy) {
            case null -> null;
            case SecretNoneStrategy n -> null;
            case SecretInPlaceStrategy p -> p.getValue();
            case SecretPromptStrategy p -> {
                var ref = new SecretReference(secretId, sub);
                var cached = CACHE.get(ref);
                if (cached != null || !interactive) {
                    yield cached;
                }
                var answer = SecretQuery.prompt(true).query(prompt).getSecret();
                if (answer != null) {
                    CACHE.put(ref, answer);
                }
                yield answer;
            }
            default -> throw new IllegalArgumentException(
                    "Unsupported secret strategy " + strategy.getClass().getSimpleName());
        };
    }

    /** Forgets every kept secret of the id, so that the next use asks again. */
    public static void clearAll(UUID secretId) {
        CACHE.keySet().removeIf(ref -> ref.getSecretId().equals(secretId));
    }
}
