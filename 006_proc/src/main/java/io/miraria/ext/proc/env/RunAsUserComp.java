/*
 * Builds a combo box for choosing who a process runs as: the default user, root or Administrator,
 * or a typed custom user name. The choice is kept in two caller-owned properties,
 * customUserProperty (a name or null) and rootSelectedProperty. The box reads them once to pick
 * its starting value and afterwards only writes them from its value listener. Subscribing to
 * userStoreProperty changes the root label, the list items and whether typing is allowed to match
 * the OS of the chosen store, and keeps root selected across that change.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.SimpleComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.OsType;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;

public final class RunAsUserComp extends SimpleComp {

    /**
     * Store whose detected OS decides the root label and whether custom names are offered; this
     * component only reads it.
     */
    private final Property<DataStoreEntryRef<ShellStore>> userStoreProperty;
    private final Property<String> customUserProperty;
    private final BooleanProperty rootSelectedProperty;

    public RunAsUserComp(Property<DataStoreEntryRef<ShellStore>> userStoreProperty, Property<String> customUserProperty, BooleanProperty rootSelectedProperty) {
        this.userStoreProperty = userStoreProperty;
        this.customUserProperty = customUserProperty;
        this.rootSelectedProperty = rootSelectedProperty;
    }

    @Override
    protected Region createSimple() {
        var defaultUserString = AppI18n.get("default");
        var customUserString = AppI18n.get("custom");

        var rootUserString = new SimpleStringProperty("root / Administrator");
        var editableProperty = new SimpleBooleanProperty(true);
        ComboBox<String> comboBox = new ComboBox<>();
        // Starting value order: a stored custom name wins, then root if rootSelectedProperty is
        // true, else the localized default label. For example, a null custom name with root true
        // gives "root / Administrator" before any store is known.
        comboBox.setValue(customUserProperty.getValue() != null ? customUserProperty.getValue() : rootSelectedProperty.get() ? rootUserString.getValue() : defaultUserString);
        comboBox.setMaxWidth(Double.MAX_VALUE);
        // The box is editable only while its value is neither the default nor the root label and
        // the OS allows custom users. Choosing the custom item clears the value to null, which
        // passes this test and shows the text editor.
        comboBox.editableProperty().bind(Bindings.createBooleanBinding(() -> {
            return !defaultUserString.equals(comboBox.getValue()) && !rootUserString.get().equals(comboBox.getValue()) && editableProperty.get();
        }, editableProperty, comboBox.valueProperty()));
        // Move the focus into the editor once the box becomes editable
        comboBox.editableProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // Deferred with runLater until the current change has been processed; focusing the
                // parent first makes the box take focus again even if it already held it.
                Platform.runLater(() -> {
                    comboBox.getParent().requestFocus();
                    comboBox.requestFocus();
                });
            }
        });
        // Enter or Escape commits typed text into the value, so the value listener below sees the
        // custom name. As an event filter it runs before the combo box's own key handling.
        comboBox.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (comboBox.isEditable() && (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.ESCAPE)) {
                comboBox.commitValue();
            }
        });

        userStoreProperty.subscribe((newValue) -> {
            // Captured before the label changes, because relabelling would leave the box holding
            // the old root text instead of the new one.
            var wasRoot = rootUserString.get() != null && rootUserString.get().equals(comboBox.getValue());
            // The OS is only known when the store is stateful, its state is a SystemState and that
            // state has an OS type.
            var update = newValue != null && newValue.getStore() instanceof StatefulDataStore s && s.getState() instanceof SystemState sc && sc.getOsType() != null;
            if (!update) {
                rootUserString.setValue("root / Administrator");
                // With no known OS the custom item is still listed, but text can't be typed.
                editableProperty.setValue(false);
                comboBox.getItems().setAll(defaultUserString, rootUserString.get(), customUserString);
                if (wasRoot) {
                    comboBox.setValue(rootUserString.get());
                }
                return;
            }

            var systemState = (SystemState) ((StatefulDataStore) newValue.getStore()).getState();
            // For a Windows store the label becomes "Administrator", typing is off and only
            // default and Administrator are listed; any other OS gets "root" and the custom item.
            rootUserString.set(systemState.getOsType() == OsType.WINDOWS ? "Administrator" : "root");
            editableProperty.set(systemState.getOsType() != OsType.WINDOWS);

            if (systemState.getOsType() == OsType.WINDOWS) {
                comboBox.getItems().setAll(defaultUserString, rootUserString.get());
            } else {
                comboBox.getItems().setAll(defaultUserString, rootUserString.get(), customUserString);
            }

            if (wasRoot) {
                comboBox.setValue(rootUserString.get());
            }
        });
        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            var r = (String) newValue;
            // Picking the custom item resets the value to null on a later pulse rather than inside
            // this listener; that null value then arrives back here.
            if (customUserString.equals(r)) {
                Platform.runLater(() -> comboBox.setValue(null));
                return;
            }

            // Compared against the current label, so after a store change only the new text counts
            // as root.
            if (rootUserString.getValue().equals(r)) {
                rootSelectedProperty.set(true);
                customUserProperty.setValue(null);
                return;
            }

            if (defaultUserString.equals(r)) {
                customUserProperty.setValue(null);
                rootSelectedProperty.set(false);
                return;
            }

            // Any other text is a typed user name. A null value, as set after choosing custom,
            // also ends here and clears both properties, which has the same effect as choosing
            // default until a name is committed.
            customUserProperty.setValue(r);
            rootSelectedProperty.set(false);
        });
        return comboBox;
    }
}
