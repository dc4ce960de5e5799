// Stand-in for the host application's SecretFieldComp: a JavaFX password field with optional buttons beside it.
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.Property;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class SecretFieldComp extends Comp<HBox> {

    public record Structure(HBox get, TextField getField) {}

    @lombok.Getter
    private final Property<String> value;
    private final List<BaseRegionBuilder<?, ?>> buttons = new ArrayList<>();
    private final List<Consumer<Structure>> structureAugments = new ArrayList<>();

    private SecretFieldComp(Property<String> value) {
        this.value = value;
    }

    /** A field for a secret value (null while empty); allowCopy would add a copy button. */
    public SecretFieldComp(Property<io.miraria.core.InPlaceSecretValue> secret, boolean allowCopy) {
        this(new javafx.beans.property.SimpleStringProperty(secret.getValue() != null ? secret.getValue().getSecretValue() : null));
        value.addListener((obs, o, n) -> secret.setValue(n != null && !n.isEmpty() ? io.miraria.core.InPlaceSecretValue.of(n) : null));
    }

    public static SecretFieldComp ofString(Property<String> value) {
        return new SecretFieldComp(value);
    }

    public void addButton(BaseRegionBuilder<?, ?> button) {
        buttons.add(button);
    }

    public SecretFieldComp applyStructure(Consumer<Structure> c) {
        structureAugments.add(c);
        return this;
    }

    @Override
    protected HBox createBase() {
        var field = new PasswordField();
        field.textProperty().bindBidirectional(value);
        HBox.setHgrow(field, Priority.ALWAYS);
        var box = new HBox(field);
        box.setSpacing(5);
        buttons.forEach(b -> box.getChildren().add(b.build()));
        var s = new Structure(box, field);
        structureAugments.forEach(a -> a.accept(s));
        return box;
    }
}
