// Stand-in for the host application's HostAddress: the address a host is reached at (JSON: the address text).
package io.miraria.app.ext;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class HostAddress {

    private final String value;
    /** Every address the host is known under, the chosen one among them; not kept in JSON. */
    @EqualsAndHashCode.Exclude
    private final java.util.List<String> available;

    private HostAddress(String value) {
        this(value, java.util.List.of(value));
    }

    private HostAddress(String value, java.util.List<String> available) {
        this.value = value;
        this.available = available;
    }

    /** The host at one address out of several it has; unknown (null) ones are left out. */
    public static HostAddress of(String value, java.util.List<String> available) {
        var known = available.stream().filter(java.util.Objects::nonNull).toList();
        return value != null ? new HostAddress(value, known.contains(value) ? known : java.util.List.of(value)) : null;
    }

    /** The host at the first of its addresses. */
    public static HostAddress of(java.util.List<String> available) {
        return available.isEmpty() ? null : of(available.getFirst(), available);
    }

    @JsonCreator
    public static HostAddress of(String value) {
        return value != null ? new HostAddress(value) : null;
    }

    @JsonValue
    public String get() {
        return value;
    }

    /** Every address the host is known under. */
    public java.util.List<String> getAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return value;
    }

    /** No address (an empty text). */
    public static HostAddress empty() {
        return new HostAddress("");
    }

    /** The newer addresses, keeping the chosen one while the newer ones still hold it. */
    public HostAddress mergeWithIndex(HostAddress newer) {
        if (newer != null && newer.available.contains(value)) {
            return new HostAddress(value, newer.available);
        }
        return newer != null ? newer : this;
    }

    /** The host at another address. */
    public HostAddress withValue(String newValue) {
        return available.contains(newValue) ? new HostAddress(newValue, available) : of(newValue);
    }
}
