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

    /** Every address the host is known under; here the one it holds. */
    public java.util.List<String> getAvailable() {
        return java.util.List.of(value);
    }

    @Override
    public String toString() {
        return value;
    }

    /** No address (an empty text). */
    public static HostAddress empty() {
        return new HostAddress("");
    }

    /** The newer address, keeping the chosen one where both agree; here one address each: the newer one. */
    public HostAddress mergeWithIndex(HostAddress newer) {
        return newer != null ? newer : this;
    }

    /** The host at another address. */
    public HostAddress withValue(String newValue) {
        return of(newValue);
    }
}
