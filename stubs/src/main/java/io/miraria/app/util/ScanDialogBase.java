// Stand-in for the host application's ScanDialogBase: the scan list of a scan dialog; scans the chosen systems and runs the selected scans on finish.
package io.miraria.app.util;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.Getter;

public class ScanDialogBase {

    private final Runnable onFinish;
    private final ScanDialogAction action;
    private final ObservableList<DataStoreEntryRef<ShellStore>> entries;

    @Getter
    private final ObservableList<ScanProvider.ScanOpportunity> available = FXCollections.observableArrayList();

    @Getter
    private final ObservableList<ScanProvider.ScanOpportunity> selected = FXCollections.observableArrayList();

    private final BooleanProperty busy = new SimpleBooleanProperty();

    /** With scanOnChange, every change of the chosen systems starts a scan in the background. */
    public ScanDialogBase(
            boolean expand,
            Runnable onFinish,
            ScanDialogAction action,
            ObservableList<DataStoreEntryRef<ShellStore>> entries,
            boolean scanOnChange) {
        this.onFinish = onFinish;
        this.action = action;
        this.entries = entries;
        if (scanOnChange) {
            entries.addListener((ListChangeListener<DataStoreEntryRef<ShellStore>>) c -> ThreadHelper.runAsync(this::onUpdate));
        }
    }

    public ObservableValue<Boolean> getBusy() {
        return busy;
    }

    public synchronized void reset() {
        available.clear();
        selected.clear();
    }

    /** Opens each chosen system's shell and lets the action fill the lists. */
    public synchronized void onUpdate() {
        busy.set(true);
        try {
            for (var ref : java.util.List.copyOf(entries)) {
                try (var sc = ref.getStore().standaloneControl().start()) {
                    action.scan(available, selected, ref.get(), sc);
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex).handle();
                }
            }
        } finally {
            busy.set(false);
        }
    }

    /** Runs the selected scans (enabled ones only) on each chosen system's shell. */
    public synchronized void finish() throws Exception {
        busy.set(true);
        try {
            for (var ref : java.util.List.copyOf(entries)) {
                try (var sc = ref.getStore().standaloneControl().start()) {
                    for (var o : java.util.List.copyOf(selected)) {
                        if (!o.isDisabled()) {
                            o.getProvider().scan(ref.get(), sc);
                        }
                    }
                }
            }
        } finally {
            busy.set(false);
        }
        onFinish.run();
    }

    /** One check box per result; checking it selects the result. */
    public Comp<Region> createComp() {
        return Comp.of(() -> {
            var box = new VBox(4);
            Runnable fill = () -> {
                box.getChildren().clear();
                for (var o : available) {
                    var cb = new CheckBox(AppI18n.get(o.getNameKey()));
                    cb.setDisable(o.isDisabled());
                    cb.setSelected(selected.contains(o));
                    cb.selectedProperty().addListener((obs, was, now) -> {
                        if (now && !selected.contains(o)) {
                            selected.add(o);
                        } else if (!now) {
                            selected.remove(o);
                        }
                    });
                    box.getChildren().add(cb);
                }
            };
            // The lists change on the scan's thread; the boxes are redrawn on the JavaFX thread.
            available.addListener((ListChangeListener<ScanProvider.ScanOpportunity>) c -> {
                if (javafx.application.Platform.isFxApplicationThread()) {
                    fill.run();
                } else {
                    javafx.application.Platform.runLater(fill);
                }
            });
            fill.run();
            return box;
        });
    }
}
