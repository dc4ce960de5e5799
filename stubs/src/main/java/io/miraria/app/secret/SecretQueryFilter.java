// Stand-in for the host application's SecretQueryFilter: answers an askpass prompt before the request's queries do.
package io.miraria.app.secret;

import io.miraria.core.SecretValue;

import java.util.Optional;

public interface SecretQueryFilter {

    /** An empty result leaves the prompt to the request's queries. */
    Optional<SecretValue> filter(SecretQueryProgress progress, String prompt);
}
