/*
 * Holds the settings for a serial connection reached through a host shell store. It checks that
 * every setting is present and validates the settings against a live session on that host. Lombok
 * Value makes it immutable, and the builder is also used for JSON.
 */
package io.miraria.ext.proc.serial;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidatableStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.serial.impl.SerialImplementation;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("serial")
@Value
@EqualsAndHashCode
public class SerialStore implements DataStore, ValidatableStore {

    DataStoreEntryRef<ShellStore> host;
    String serialPort;
    Integer baudRate;
    Integer dataBits;
    Integer stopBits;
    Parity parity;
    FlowControl flowControlWindow;
    SerialImplementation implementation;

    public String getFormattedSerialPort(ShellControl shellControl) {
        return SerialPortNames.formatPortName(shellControl, getSerialPort());
    }

    @Override
    public void validate() throws Exception {
        // Validation needs a running host session; checkAvailable runs first, then toCommand's
        // result is dropped, so any error building the command fails validation.
        var c = getHost().getStore().getOrStartSession();
        getImplementation().checkAvailable(this, c);
        getImplementation().toCommand(this, c);
    }

    @Override
    public void checkComplete() throws Throwable {
        // Each nonNull check comes before the nested checkComplete on the same field, so an unset
        // host or implementation fails here without dereferencing null.
        Validators.nonNull(host);
        host.checkComplete();
        Validators.nonNull(serialPort);
        Validators.nonNull(baudRate);
        Validators.nonNull(dataBits);
        Validators.nonNull(stopBits);
        Validators.nonNull(parity);
        Validators.nonNull(flowControlWindow);
        Validators.nonNull(implementation);
        implementation.checkComplete();
    }
}
