// Stand-in for the host application's EncryptedValue: a value saved encrypted in the vault; kept as it is here (JSON {"value": ...}).
package io.miraria.app.secret;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public final class EncryptedValue<T> {

    private final T value;

    @JsonCreator
    private EncryptedValue(@JsonProperty("value") T value) {
        this.value = value;
    }

    public static <T> EncryptedValue<T> of(T value) {
        return new EncryptedValue<>(value);
    }

    /** The same saved value with new content. */
    public EncryptedValue<T> withValue(T value) {
        return new EncryptedValue<>(value);
    }
}
