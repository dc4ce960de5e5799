/*
 * Port link states whose JSON names are the camel-case strings declared below.
 */
package io.miraria.ext.proc.nswitch;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum PortStatus {
    @JsonProperty("connected")
    CONNECTED,
    @JsonProperty("notConnected")
    NOT_CONNECTED,
    @JsonProperty("disabled")
    DISABLED,
    @JsonProperty("unknown")
    UNKNOWN
}
