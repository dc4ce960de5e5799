// Stand-in for the host application's SecretRetrievalStrategy: how a saved connection obtains a password (JSON "type").
package io.miraria.app.secret;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(SecretNoneStrategy.class), @JsonSubTypes.Type(SecretInPlaceStrategy.class)})
public interface SecretRetrievalStrategy {

    static List<Class<?>> getSubclasses() {
        return List.of(SecretNoneStrategy.class, SecretInPlaceStrategy.class);
    }

    default void checkComplete() throws Exception {}
}
