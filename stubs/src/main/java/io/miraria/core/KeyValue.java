// Stand-in for the host application's KeyValue: a key/value pair, readable from JSON.
package io.miraria.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

@Value
public class KeyValue {

    String key;
    String value;

    @JsonCreator
    public KeyValue(@JsonProperty("key") String key, @JsonProperty("value") String value) {
        this.key = key;
        this.value = value;
    }
}
