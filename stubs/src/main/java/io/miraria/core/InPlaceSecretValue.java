// Stand-in for the host application's InPlaceSecretValue: a secret kept with its store (base64 text in JSON).
package io.miraria.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class InPlaceSecretValue implements SecretValue {

    @JsonProperty("value")
    private final String encoded;

    @JsonCreator
    private InPlaceSecretValue(@JsonProperty("value") String encoded) {
        this.encoded = encoded;
    }

    public static InPlaceSecretValue of(byte[] secret) {
        return of(new String(secret, StandardCharsets.UTF_8));
    }

    public static InPlaceSecretValue of(String secret) {
        return new InPlaceSecretValue(Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8)));
    }

    @JsonIgnore
    public char[] getSecret() {
        return getSecretValue().toCharArray();
    }

    @Override
    @JsonIgnore
    public String getSecretValue() {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "<secret>";
    }
}
