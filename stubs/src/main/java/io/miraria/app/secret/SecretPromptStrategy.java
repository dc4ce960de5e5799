// Stand-in for the host application's SecretPromptStrategy: the password is asked for when needed (and kept for the run).
package io.miraria.app.secret;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.EqualsAndHashCode;

@JsonTypeName("prompt")
@EqualsAndHashCode
public final class SecretPromptStrategy implements SecretRetrievalStrategy {

    /** Asks on the console. */
    @Override
    public io.miraria.app.util.SecretQuery query() {
        return io.miraria.app.util.SecretQuery.prompt(true);
    }
}
