/*
 * Registers the serial connection store type, whose stores live on a shell host. The creation
 * dialog copies each SerialStore field into its own JavaFX property and rebuilds a new SerialStore
 * from them through bind. The implementation choices follow the selected host. Launching gets or
 * starts the host's shell session, asks the store's implementation to verify itself and produce a
 * command, then opens a terminal with that command. Display name, parent and summary are all
 * derived from the host entry, the port and the baud rate.
 */
package io.miraria.ext.proc.serial;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.comp.base.IntComboFieldComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreCreationModel;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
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
import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class SerialStoreProvider implements DataStoreProvider {

    @Override
    public boolean showProviderChoice() {
        return false;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SERIAL;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // The work is deferred until the runnable runs. The host session must exist before the
        // implementation can be checked against it, and the check runs before toCommand so the
        // terminal only opens after it passes; any exception propagates out of the runnable.
        return () -> {
            var store = (SerialStore) entry.getStore();
            var control = store.getHost().getStore().getOrStartSession();
            store.getImplementation().checkAvailable(store, control);
            var cmd = store.getImplementation().toCommand(store, control);
            TerminalLaunch.builder().entry(entry).command(cmd).launch();
        };
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        var store = (SerialStore) entry.getStore();
        // With a host shown as "server" and an entry named "ttyUSB0", this yields "server
        // (ttyUSB0)".
        return DataStorage.get().getStoreEntryDisplayName(store.getHost().get()) + " (" + entry.getName() + ")";
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreSection section) {
        // The state is fixed at SUCCESS for every serial entry; no check of the port or host is
        // made here.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public boolean canConnectDuringCreation() {
        return true;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.SERIAL;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = (SerialStore) store.getStore();
        // The host's entry becomes the display parent, and a store without a host yields null.
        return s.getHost() != null ? s.getHost().get() : null;
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The cast requires the edited property to already hold a SerialStore, such as the one
        // from defaultStore.
        var typed = (SerialStore) store.getValue();
        // Edits go into these standalone properties, not into the store being edited, until bind
        // builds a replacement.
        var host = new SimpleObjectProperty<>(typed.getHost());
        var port = new SimpleObjectProperty<>(typed.getSerialPort());
        var baudRate = new SimpleObjectProperty<>(typed.getBaudRate());
        var dataBits = new SimpleObjectProperty<>(typed.getDataBits());
        var stopBits = new SimpleObjectProperty<>(typed.getStopBits());
        // Parity and flow control are read from the edited store.
        var parity = new SimpleObjectProperty<>(typed.getParity());
        var flowControl = new SimpleObjectProperty<>(typed.getFlowControlWindow());
        var impl = new SimpleObjectProperty<>(typed.getImplementation());
        // Available implementations depend on the selected host
        var implChoices = new SimpleObjectProperty<Map<SerialImplementation, ObservableValue<String>>>();
        // ObservableValue.subscribe calls the consumer at once with the current host and again on
        // every change, so the choice map is filled before the dialog is shown.
        host.subscribe(val -> implChoices.set(SerialImplementation.getChoice(val)));
        // Each nonNull applies to the field added just before it, making the host, port,
        // implementation and every line setting required.
        return new OptionsBuilder()
                .nameAndDescription("serialHost")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                host,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        host)
                .nonNull()
                .nameAndDescription("serialPort")
                .documentationLink(DocumentationLink.SERIAL_PORTS)
                .addString(port)
                .nonNull()
                .nameAndDescription("serialImplementation")
                .documentationLink(DocumentationLink.SERIAL_IMPLEMENTATION)
                .addComp(
                        new ChoiceComp<>(impl, implChoices, false).maxWidth(20000),
                        impl)
                .nonNull()
                .nameAndDescription("serialPortConfiguration")
                .sub(new OptionsBuilder()
                        .name("baudRate")
                        .addComp(
                                new IntComboFieldComp(
                                        baudRate,
                                        List.of(
                                                50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800, 9600,
                                                19200, 38400, 57600, 115200),
                                        false),
                                baudRate)
                        .nonNull()
                        .name("dataBits")
                        .addComp(
                                new IntComboFieldComp(dataBits, List.of(5, 6, 7, 8), false),
                                dataBits)
                        .nonNull()
                        .name("stopBits")
                        .addComp(
                                new IntComboFieldComp(stopBits, List.of(1, 2), false),
                                stopBits)
                        .nonNull()
                        .name("parity")
                        .addComp(
                                new ChoiceComp<>(parity, Parity.getLabels(), false).maxWidth(20000),
                                parity)
                        .nonNull()
                        .name("flowControlWindow")
                        .addComp(
                                new ChoiceComp<>(flowControl, FlowControl.getLabels(), false)
                                        .maxWidth(20000),
                                flowControl)
                        .nonNull())
                .bind(
                        () -> {
                            // Builds a fresh SerialStore from the current property values; the
                            // original store object is left unchanged, and bind connects the
                            // result to the store property.
                            return SerialStore.builder()
                                    .host(host.get())
                                    .serialPort(port.get())
                                    .baudRate(baudRate.get())
                                    .dataBits(dataBits.get())
                                    .stopBits(stopBits.get())
                                    .parity(parity.get())
                                    .flowControlWindow(flowControl.get())
                                    .implementation(impl.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var store = (SerialStore) wrapper.getEntry().getStore();
        // For port /dev/ttyUSB0 at 115200 baud, this gives the implementation name followed by
        // "/dev/ttyUSB0 @ 115200 baud".
        var implName = store.getImplementation().getName();
        return implName + " " + store.getSerialPort() + " @ " + store.getBaudRate() + " baud";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:serial_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Defaults to the local machine at 9600 baud, 8 data bits, 1 stop bit, no parity and no
        // flow control. Port and implementation are left unset, so the dialog's nonNull checks
        // require the user to pick them.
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
        // The id "serial" identifies this provider.
        return "serial";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SerialStore.class);
    }
}
