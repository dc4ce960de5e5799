/*
 * Shows a modal with a read-only text area holding one switch port's status, stacked with a
 * loading icon that is given the shared busy flag. Each status fetch or counter reset runs off the
 * UI thread through runFailableAsync, inside a BooleanScope on busy. While busy is set, all three
 * buttons are disabled. Clear counters resets the port and then fetches the status again, and
 * refresh only fetches. The first fetch starts right after the modal is shown.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.LoadingIconComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.StackComp;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.ThreadHelper;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PortStatusModal {

    private final DataStoreEntryRef<NswitchPortStore> entryRef;
    private final StringProperty statusText = new SimpleStringProperty();
    /**
     * Set while a fetch or reset runs. Every button's disabled state is bound to it through
     * PlatformThread.sync, and it is also handed to the loading icon.
     */
    private final BooleanProperty busy = new SimpleBooleanProperty();

    /**
     * Gets the view from the port store's group store, asks it for the status of this port's name
     * and writes the answer into statusText. Each caller in this class runs it through
     * runFailableAsync.
     */
    private void refreshStatus() {
        BooleanScope.executeExclusive(busy, () -> {
            SwitchPortView view = entryRef.getStore().getGroup().getStore().view();
            var status = view.getPortStatus(entryRef.getStore().getName());
            statusText.setValue(status);
        });
    }

    public void show() {
        var textArea = new TextAreaComp(statusText)
                .applyStructure(struc -> struc.getTextArea().setEditable(false));
        var loadingOverlay = new LoadingIconComp(busy, AppFontSizes::title);
        var stack = new StackComp(List.of(loadingOverlay, textArea));
        stack.prefWidth(600);
        stack.prefHeight(700);

        var modal = ModalOverlay.of("portStatus", stack);
        modal.addButton(new ModalButton("clearCounters", () -> {
            ThreadHelper.runFailableAsync(() -> {
                BooleanScope.executeExclusive(busy, () -> {
                    SwitchPortView view = entryRef.getStore().getGroup().getStore().view();
                    view.clearCounters(entryRef.getStore().getName());
                });
                // Called after the reset's busy scope has closed, so the text shows the counters
                // as they are after clearing.
                refreshStatus();
            });
        }, false, false).augment(button -> {
            button.disableProperty().bind(PlatformThread.sync(busy));
        }));
        modal.addButton(new ModalButton("refresh", () -> {
            ThreadHelper.runFailableAsync(() -> refreshStatus());
        }, false, false).augment(button -> {
            button.disableProperty().bind(PlatformThread.sync(busy));
        }));
        modal.addButtonBarComp(RegionBuilder.hspacer());
        modal.addButton(ModalButton.ok().augment(button -> {
            button.disableProperty().bind(PlatformThread.sync(busy));
        }));
        modal.show();
        // Started after show(), so the modal appears first and the loading icon covers the wait
        // for the first status.
        ThreadHelper.runFailableAsync(this::refreshStatus);
    }
}
