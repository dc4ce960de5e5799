/*
 * Registers serial-port connections with the application. It supplies the creation dialog, the
 * default settings, the display strings and the action that opens a terminal on the port. The
 * dialog copies each field of the current SerialStore into its own property and lets the user edit
 * them. On binding, it rebuilds a fresh SerialStore from all eight properties. Launching resolves
 * the host entry's store, gets or starts a shell session on it, and asks the chosen
 * SerialImplementation to check its tools and build a command. That command is then handed to the
 * terminal launcher. The display name, parent lookup and launch all go through the store's host
 * reference.
 */
package io.miraria.ext.proc.serial;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.comp.base.IntComboFieldComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.proc.serial.impl.SerialImplementation;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Holds no state of its own; every method reads what it needs from the entry, wrapper or property
 * passed in.
 */
public final class SerialDataStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SERIAL;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // Nothing runs until the returned runnable is run. Each run reuses or starts the host
        // session and may throw, for example when the implementation's tools are missing on the
        // host.
        return () -> {
            var store = entry.<SerialStore>getStore();
            var shell = store
                    .getHost()
                    .getStore()
                    .getOrStartSession();
            // checkAvailable runs before toCommand, so a missing tool fails here with its own
            // error instead of as a broken terminal launch.
            store.getImplementation().checkAvailable(store, shell);
            var cmd = store.getImplementation().toCommand(store, shell);
            // The built command opens in a new terminal associated with this entry.
            TerminalLaunch.builder().entry(entry).command(cmd).launch();
        };
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        var store = entry.<SerialStore>getStore();
        // The host part is looked up in storage each time, so it reflects the host entry's current
        // name. Example: a host shown as "local" and an entry named "ttyUSB0" give "local
        // (ttyUSB0)".
        return DataStorage.get().getStoreEntryDisplayName(store.getHost().get())
                + " (" + entry.getName() + ")";
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // Always reports success; no check of the port or host is made for this indicator.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public boolean canConnectDuringCreation() {
        // Unconditionally true for serial stores.
        return true;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.SERIAL;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var store = entry.<SerialStore>getStore();
        // The parent is the same host entry whose name prefixes displayName.
        return store.getHost().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // The cast requires p to hold a SerialStore; any other store type throws
        // ClassCastException here.
        var shellStore = (SerialStore) p.getValue();

        // Each setting gets its own property seeded from the current store, so edits stay in these
        // properties until bind builds a new store.
        var host = new SimpleObjectProperty<>(shellStore.getHost());
        var serialPort = new SimpleObjectProperty<>(shellStore.getSerialPort());
        var baudRate = new SimpleObjectProperty<Integer>(shellStore.getBaudRate());
        var dataBits = new SimpleObjectProperty<Integer>(shellStore.getDataBits());
        var stopBits = new SimpleObjectProperty<Integer>(shellStore.getStopBits());
        var parity = new SimpleObjectProperty<Parity>(shellStore.getParity());
        var flowControl = new SimpleObjectProperty<FlowControl>(shellStore.getFlowControlWindow());
        var serialImplementation = new SimpleObjectProperty<>(shellStore.getImplementation());

        // Every field is marked nonNull, so each must hold a value. The five line settings are
        // grouped in a nested builder. Data bits are offered as 5 to 8, stop bits as 1 or 2, and
        // baud rates from 50 to 115200.
        var builder = new OptionsBuilder()
                .nameAndDescription("serialHost")
                .addComp(
                        StoreChoiceComp.host(host, StoreViewState.get().getAllConnectionsCategory()), host)
                .nonNull()
                .nameAndDescription("serialPort")
                .documentationLink(DocumentationLink.SERIAL_PORTS)
                .addString(serialPort)
                .nonNull()
                .nameAndDescription("serialImplementation")
                .documentationLink(DocumentationLink.SERIAL_IMPLEMENTATION)
                .addComp(
                        new ChoiceComp<>(serialImplementation, SerialImplementation.getChoice(), false)
                                .maxWidth(20000),
                        serialImplementation)
                .nonNull()
                .nameAndDescription("serialPortConfiguration")
                .sub(new OptionsBuilder()
                        .name("baudRate")
                        .addComp(
                                new IntComboFieldComp(
                                        baudRate,
                                        List.of(50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800,
                                                9600, 19200, 38400, 57600, 115200),
                                        false),
                                baudRate)
                        .nonNull()
                        .name("dataBits")
                        .addComp(
                                new IntComboFieldComp(
                                        dataBits,
                                        List.of(
                                                5,
                                                6,
                                                7,
                                                8),
                                        false),
                                dataBits)
                        .nonNull()
                        .name("stopBits")
                        .addComp(
                                new IntComboFieldComp(
                                        stopBits,
                                        List.of(
                                                1,
                                                2),
                                        false),
                                stopBits)
                        .nonNull()
                        .name("parity")
                        .addComp(
                                new ChoiceComp<>(parity, Parity.getChoice(), false)
                                        .maxWidth(20000),
                                parity)
                        .nonNull()
                        .name("flowControlWindow")
                        .addComp(
                                new ChoiceComp<>(flowControl, FlowControl.getChoice(), false)
                                        .maxWidth(20000),
                                flowControl)
                        .nonNull());

        // bind builds a new SerialStore from the current property values and supplies it to p; the
        // store originally read from p is not modified.
        return builder.bind(
                        () -> {
                            return SerialStore.builder()
                                    .host(host.get())
                                    .serialPort(serialPort.get())
                                    .baudRate(baudRate.get())
                                    .dataBits(dataBits.get())
                                    .stopBits(stopBits.get())
                                    .parity(parity.get())
                                    .flowControlWindow(flowControl.get())
                                    .implementation(serialImplementation
                                            .get())
                                    .build();
                        },
                        p)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var store = wrapper.getEntry().<SerialStore>getStore();
        // Example: port "/dev/ttyUSB0" at 115200 gives "/dev/ttyUSB0 @ 115200 baud".
        return store.getSerialPort() + " @ " + store.getBaudRate() + " baud";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:serial_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Defaults are the local machine at 9600 baud, 8 data bits, no parity, 1 stop bit and no
        // flow control. Port and implementation are left unset, so the dialog's nonNull checks
        // make the user choose them.
        return SerialStore.builder()
                .host(DataStorage.get().local().ref())
                .baudRate(9600)
                .dataBits(8)
                .stopBits(1)
                .flowControlWindow(FlowControl.NONE)
                .parity(Parity.NONE)
                .build();
    }

    @Override
    public String getId() {
        // Stable identifier for this provider.
        return "serial";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        // SerialStore is the only store class this provider handles.
        return List.<Class<?>>of(SerialStore.class);
    }
}
