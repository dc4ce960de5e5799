// Stand-in for the host application's IntegratedTextAreaComp: a JavaFX text area bound both ways to a string property.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextArea;

public class IntegratedTextAreaComp extends Comp<TextAreaComp.Structure> {

    private final Property<String> value;
    private final String identifier;

    // The host opens the text in an external editor for the given file type; here it is edited in place.
    public IntegratedTextAreaComp(Property<String> value, boolean lazy, String identifier, ObservableValue<String> fileType) {
        this.value = value;
        this.identifier = identifier;
    }

    @Override
    protected TextAreaComp.Structure createBase() {
        var a = new TextArea();
        a.setId(identifier);
        a.textProperty().bindBidirectional(value);
        return new TextAreaComp.Structure(a);
    }
}
