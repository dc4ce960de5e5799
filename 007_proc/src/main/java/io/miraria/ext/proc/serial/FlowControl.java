/*
 * Defines the serial flow-control modes a serial store can use, each serialized by Jackson under
 * the name given in its @JsonProperty, and offers translated labels for every mode.
 */
package io.miraria.ext.proc.serial;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.miraria.app.core.AppI18n;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;

public enum FlowControl {
    @JsonProperty("none")
    NONE,
    @JsonProperty("xonXoff")
    XON_XOFF,
    @JsonProperty("rtsCts")
    RTS_CTS,
    @JsonProperty("dsrDtr")
    DSR_DTR;

    /**
     * Builds a new LinkedHashMap on each call, so choice widgets list the modes in declaration
     * order; each label key equals the constant's JSON name.
     */
    public static Map<FlowControl, ObservableValue<String>> getLabels() {
        var map = new LinkedHashMap<FlowControl, ObservableValue<String>>();
        map.put(NONE, AppI18n.observable("none"));
        map.put(XON_XOFF, AppI18n.observable("xonXoff"));
        map.put(RTS_CTS, AppI18n.observable("rtsCts"));
        map.put(DSR_DTR, AppI18n.observable("dsrDtr"));
        return map;
    }
}
