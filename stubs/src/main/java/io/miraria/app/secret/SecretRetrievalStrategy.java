// Stand-in for the host application's SecretRetrievalStrategy: how a saved connection obtains a password (JSON "type").
package io.miraria.app.secret;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(SecretNoneStrategy.class),
    @JsonSubTypes.Type(SecretInPlaceStrategy.class),
    @JsonSubTypes.Type(SecretPromptStrategy.class)
})
public interface SecretRetrievalStrategy {

    static List<Class<?>> getSubclasses() {
        return List.of(SecretNoneStrategy.class, SecretInPlaceStrategy.class, SecretPromptStrategy.class);
    }

    default void checkComplete() throws Exception {}

    /** Whether query() gives a way to obtain the secret. */
    default boolean expectsQuery() {
        return query() != null;
    }

    /** The query that obtains the secret; null when the strategy has none. */
    default io.miraria.app.util.SecretQuery query() {
        return null;
    }
}
