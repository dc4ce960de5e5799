/*
 * Base of the serial launch strategies. Jackson writes the concrete subtype's name into a "type"
 * property, so a stored connection reads back as the right class. Subclasses check that their
 * tools exist and build the shell command. The shared elevation function decides when the command
 * runs whether it needs elevated rights.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.miraria.app.core.AppI18n;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.SerialStore;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;

import lombok.EqualsAndHashCode;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(value = {
    @JsonSubTypes.Type(PuttyImplementation.class),
    @JsonSubTypes.Type(MinicomImplementation.class),
    @JsonSubTypes.Type(ScreenImplementation.class)
})
@EqualsAndHashCode
public abstract class SerialImplementation {

    // Creates new instances on each call, in the dialog order putty, screen, minicom. Lombok
    // equality makes two instances of the same subclass equal, so a store's saved implementation
    // matches its entry here.
    public static Map<SerialImplementation, ObservableValue<String>> getChoice() {
        LinkedHashMap<SerialImplementation, ObservableValue<String>> choices = new LinkedHashMap<>();
        choices.put(new PuttyImplementation(), AppI18n.observable("putty"));
        choices.put(new ScreenImplementation(), AppI18n.observable("screen"));
        choices.put(new MinicomImplementation(), AppI18n.observable("minicom"));
        return choices;
    }

    // Does nothing by default; none of the implementations here override it.
    public void checkComplete() {}

    public abstract void checkAvailable(SerialStore store, ShellControl shellControl);

    public abstract CommandControl toCommand(SerialStore store, ShellControl shellControl);

    // Elevation is needed unless the port is readable and writable (always skipped on Windows)
    protected ElevationFunction elevationFunction(SerialStore store, String name) {
        // The lambda receives the shell the command will run in, so the path and the test commands
        // match that shell.
        return ElevationFunction.of(name, s -> {
            var file = store.getFormattedSerialPort(s);
            // accessible is true when no elevation is needed. The write test only runs if the read test
            // passed, and the port path is formatted for the shell s.
            boolean accessible = s.getOsType() == OsType.WINDOWS
                    || (s.command(CommandBuilder.of().add("test", "-r").addFile(file))
                                    .executeAndCheck()
                            && s.command(CommandBuilder.of().add("test", "-w").addFile(file))
                                    .executeAndCheck());
            // Returning true requests elevation. Example: a port that is readable but not writable
            // gives accessible false, so elevation is requested.
            return !accessible;
        });
    }
}
