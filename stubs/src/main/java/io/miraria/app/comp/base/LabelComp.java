// Stand-in for the host application's LabelComp: a JavaFX label showing a fixed or observed text.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;

public class LabelComp extends Comp<Label> {

    @lombok.Getter
    private final ObservableValue<String> text;

    public LabelComp(String text) {
        this(new SimpleStringProperty(text));
    }

    public LabelComp(ObservableValue<String> text) {
        this.text = text;
    }

    @Override
    protected Label createBase() {
        var l = new Label();
        l.textProperty().bind(text);
        return l;
    }
}
