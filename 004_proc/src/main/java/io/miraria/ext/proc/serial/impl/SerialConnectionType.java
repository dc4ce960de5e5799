/*
 * Base type for the serial client choices, serialized polymorphically by Jackson through a "type"
 * property that holds each subclass's JsonTypeName. Subclasses check their tools with
 * checkAvailable and then build the shell command with toCommand, sharing the elevation test
 * defined here.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.f;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;

import lombok.EqualsAndHashCode;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type")
@JsonSubTypes({
    // All four subtypes must be listed so saved values of each can be read back, even those that
    // getChoice never offers.
    @JsonSubTypes.Type(value = Putty.class),
    @JsonSubTypes.Type(value = Minicom.class),
    @JsonSubTypes.Type(value = Screen.class),
    @JsonSubTypes.Type(value = Socat.class)
})
@EqualsAndHashCode
public abstract class SerialConnectionType {

    // Only Putty and Screen are offered, in that order, because the map is a LinkedHashMap. The OS
    // is known only when the store's persistent state is a SystemState; with a null store or any
    // other state, intent is null and Screen is still offered. Screen is dropped only when the OS
    // is known to be Windows.
    public static Map<SerialConnectionType, ObservableValue<String>> getChoice(
            DataStoreEntryRef<ShellStore> store) {
        var intent =
                store != null && store.get().getStorePersistentState() instanceof SystemState state
                        ? state.getOsType()
                        : null;
        Map<SerialConnectionType, ObservableValue<String>> available = new LinkedHashMap<>();
        available.put(new Putty(), AppI18n.observable("putty"));
        if (intent != OsType.WINDOWS) {
            available.put(new Screen(), AppI18n.observable("screen"));
        }
        return available;
    }

    public void checkComplete() {}

    public abstract String getName();

    public abstract void checkAvailable(f s, ShellControl shellControl);

    public abstract CommandControl toCommand(f s, ShellControl shellControl);

    protected ElevationFunction elevationFunction(f s, String name) {
        // Elevation is only needed when the port is not readable or writable by the current user
        return ElevationFunction.of(name, sc -> {
            var port = s.getFormattedSerialPort(sc);
            // Windows never elevates. Elsewhere the read test runs first and the write test runs
            // only if the read test passed, and elevation is used when either one fails.
            return sc.getOsType() != OsType.WINDOWS
                    && (!sc.command(CommandBuilder.of().add("test", "-r").addFile(port))
                                    .executeAndCheck()
                            || !sc.command(CommandBuilder.of().add("test", "-w").addFile(port))
                                    .executeAndCheck());
        });
    }
}
