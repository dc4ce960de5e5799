/*
 * Defines the serial parity modes a serial store can use, each serialized by Jackson under the
 * name in its @JsonProperty, and pairs every mode with an observable translated label.
 */
package io.miraria.ext.proc.serial;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.miraria.app.core.AppI18n;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;

public enum Parity {
    @JsonProperty("none")
    NONE,
    @JsonProperty("odd")
    ODD,
    @JsonProperty("even")
    EVEN,
    @JsonProperty("mark")
    MARK,
    @JsonProperty("space")
    SPACE;

    /**
     * A new insertion-ordered map is built per call, so choices appear as NONE, ODD, EVEN, MARK,
     * SPACE; each label key equals the constant's JSON name.
     */
    public static Map<Parity, ObservableValue<String>> getLabels() {
        var map = new LinkedHashMap<Parity, ObservableValue<String>>();
        map.put(NONE, AppI18n.observable("none"));
        map.put(ODD, AppI18n.observable("odd"));
        map.put(EVEN, AppI18n.observable("even"));
        map.put(MARK, AppI18n.observable("mark"));
        map.put(SPACE, AppI18n.observable("space"));
        return map;
    }
}
