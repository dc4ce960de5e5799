// Stand-in for the host application's SecretInPlaceStrategy: a password saved with the connection.
package io.miraria.app.secret;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.util.Validators;
import io.miraria.core.InPlaceSecretValue;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@JsonTypeName("inPlace")
@Getter
@EqualsAndHashCode
public final class SecretInPlaceStrategy implements SecretRetrievalStrategy {

    private final InPlaceSecretValue value;

    @JsonCreator
    public SecretInPlaceStrategy(@JsonProperty("value") InPlaceSecretValue value) {
        this.value = value;
    }

    @Override
    public void checkComplete() {
        Validators.nonNull(value);
    }

    /** Answers with the saved value. */
    @Override
    public io.miraria.app.util.SecretQuery query() {
        return prompt -> new io.miraria.app.util.SecretQueryResult(value);
    }
}
