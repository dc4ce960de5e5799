/*
 * A combo box for choosing which user a shell environment runs as, kept in sync with the caller's
 * `user` and `elevated` properties. Its fixed items are a "default" entry, a root or Administrator
 * entry and, on hosts that are not Windows, a "custom" entry; the user can also type a name
 * directly. A subscription to `host` relabels the root entry and rebuilds the items to match the
 * host's OS. A value listener maps each selection back onto the two output properties.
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

    private final Property<DataStoreEntryRef<ShellStore>> host;
    private final Property<String> user;
    private final BooleanProperty elevated;

    public RunAsUserComp(Property<DataStoreEntryRef<ShellStore>> host, Property<String> user, BooleanProperty elevated) {
        this.host = host;
        this.user = user;
        this.elevated = elevated;
    }

    @Override
    protected Region createSimple() {
        var defaultValue = AppI18n.get("default");
        var custom = AppI18n.get("custom");
        var rootValue = new SimpleStringProperty("root / Administrator");
        var userNameSelectable = new SimpleBooleanProperty(true);
        var comboBox = new ComboBox<String>();
        // The starting selection is taken from the existing settings: a stored user name wins,
        // then elevation, then default. For example, user null and elevated true starts on "root /
        // Administrator".
        comboBox.setValue(user.getValue() != null ? user.getValue() : elevated.get() ? rootValue.getValue() : defaultValue);
        comboBox.setMaxWidth(Double.MAX_VALUE);
        // Typing is allowed only for a value that is neither the default nor the root label, and
        // only while `userNameSelectable` is true. That flag becomes false for Windows hosts and
        // for hosts whose OS is not known.
        comboBox.editableProperty().bind(Bindings.createBooleanBinding(() -> {
            return !defaultValue.equals(comboBox.getValue()) && !rootValue.get().equals(comboBox.getValue()) && userNameSelectable.get();
        }, userNameSelectable, comboBox.valueProperty()));
        comboBox.editableProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // When the box turns editable, focus is moved to the parent and back on the next
                // pulse, so that the newly shown editor gets focus.
                Platform.runLater(() -> {
                    comboBox.getParent().requestFocus();
                    comboBox.requestFocus();
                });
            }
        });
        // Enter and Escape push the typed text into the value, which fires the value listener
        // below and stores the name in `user`.
        comboBox.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            if (comboBox.isEditable() && (keyEvent.getCode() == KeyCode.ENTER || keyEvent.getCode() == KeyCode.ESCAPE)) {
                comboBox.commitValue();
            }
        });
        host.subscribe(newValue -> {
            // This is captured before `rootValue` changes, so a root selection follows the
            // relabel. For example, "root / Administrator" becomes "Administrator" once a Windows
            // host is known.
            var isRoot = rootValue.get() != null && rootValue.get().equals(comboBox.getValue());
            if (newValue != null
                    && newValue.getStore() instanceof StatefulDataStore<?> stateful
                    && stateful.getState() instanceof SystemState systemState
                    && systemState.getOsType() != null) {
                rootValue.set(systemState.getOsType() == OsType.WINDOWS ? "Administrator" : "root");
                userNameSelectable.set(systemState.getOsType() != OsType.WINDOWS);

                if (systemState.getOsType() == OsType.WINDOWS) {
                    // Windows hosts get no "custom" item, which matches `userNameSelectable` being
                    // false for them.
                    comboBox.getItems().setAll(defaultValue, rootValue.get());
                } else {
                    comboBox.getItems().setAll(defaultValue, rootValue.get(), custom);
                }
                if (isRoot) {
                    comboBox.setValue(rootValue.get());
                }
            } else {
                // With no host, or no known OS, the combined label returns and typing is turned
                // off, but "custom" stays listed.
                rootValue.setValue("root / Administrator");
                userNameSelectable.setValue(false);
                comboBox.getItems().setAll(defaultValue, rootValue.get(), custom);
                if (isRoot) {
                    comboBox.setValue(rootValue.get());
                }
            }
        });
        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (custom.equals(newValue)) {
                // The value is cleared on a later pulse rather than inside its own change event.
                // The resulting null falls through to the final branch, which clears `user` and
                // `elevated`, and it leaves the box editable when names are selectable.
                Platform.runLater(() -> {
                    comboBox.setValue(null);
                });
            } else if (rootValue.getValue().equals(newValue)) {
                elevated.set(true);
                user.setValue(null);
            } else if (defaultValue.equals(newValue)) {
                user.setValue(null);
                elevated.set(false);
            } else {
                // Any other value is a typed user name. It is stored as the user and turns
                // elevation off.
                user.setValue(newValue);
                elevated.set(false);
            }
        });

        return comboBox;
    }
}
