// Stand-in for the host application's TextFieldComp: a JavaFX text field bound both ways to a string property.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;

import javafx.beans.property.Property;
import javafx.scene.control.TextField;

public class TextFieldComp extends Comp<TextField> {

    @lombok.Getter
    private final Property<String> value;

    public TextFieldComp(Property<String> value) {
        this.value = value;
    }

    @Override
    protected TextField createBase() {
        var f = new TextField();
        f.textProperty().bindBidirectional(value);
        return f;
    }
}
