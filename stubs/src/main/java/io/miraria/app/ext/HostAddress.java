// Stand-in for the host application's HostAddress: the address a host is reached at (JSON: the address text).
package io.miraria.app.ext;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class HostAddress {

    private final String value;

    private HostAddress(String value) {
        this.value = value;
    }

    @JsonCreator
    public static HostAddress of(String value) {
        return value != null ? new HostAddress(value) : null;
    }

    @JsonValue
    public String get() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
