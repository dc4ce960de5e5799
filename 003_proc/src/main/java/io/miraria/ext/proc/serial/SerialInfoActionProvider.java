/*
 * Offers a major hub action on serial store entries that shows port details in a terminal. The
 * provider supplies id, label, icon and a new Action bound to the entry. The Action opens a
 * session on the store's host, picks an OS-specific status command for the formatted port, and
 * launches it.
 */
package io.miraria.ext.proc.serial;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.core.OsType;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SerialInfoActionProvider implements HubLeafProvider<SerialStore> {

    @Override
    public String getId() {
        return "getSerialInfo";
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SerialStore> ref) {
        return AppI18n.observable("serialInformation");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SerialStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
    }

    @Override
    public Class<SerialStore> getApplicableClass() {
        return SerialStore.class;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<SerialStore> r) {
        return SerialInfoActionProvider.Action.builder().ref(r).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<SerialStore> {

        @Override
        public void executeImpl() {
            var in = ref.getStore();
            // Reuses the host's shell session or starts one; both the OS type and the port
            // formatting come from it.
            var control = in.getHost().getStore().getOrStartSession();
            var id =
                    switch (control.getOsType()) {
                        // For a stored port of 0 this runs udevadm info --name=/dev/ttyS0, while
                        // on Windows it runs CMD /C MODE COM0 /STATUS.
                        case OsType.Linux ignored -> "/bin/udevadm info --name=" + in.getFormattedSerialPort(control);
                        case OsType.Windows ignored ->
                            "CMD /C MODE " + in.getFormattedSerialPort(control) + " /STATUS";
                        // Any other OS type gets no command, and the action then does nothing.
                        default -> null;
                    };

            if (id != null) {
                // alwaysKeepOpen keeps the terminal open after the command ends, so its output
                // stays on screen.
                TerminalLaunch.builder()
                        .alwaysKeepOpen(true)
                        .entry(ref.get())
                        .command(control.command(id))
                        .launch();
            }
        }
    }
}
