// Stand-in for the host application's IntComboFieldComp: an editable drop-down of numbers bound to an integer property.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;

import java.util.List;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;
import javafx.util.converter.IntegerStringConverter;

public class IntComboFieldComp extends Comp<ComboBox<Integer>> {

    private final Property<Integer> value;
    private final List<Integer> predefined;

    public IntComboFieldComp(Property<Integer> value, List<Integer> predefined, boolean allowNull) {
        this.value = value;
        this.predefined = predefined;
    }

    @Override
    protected ComboBox<Integer> createBase() {
        var box = new ComboBox<Integer>();
        box.setEditable(true);
        box.setConverter(new IntegerStringConverter());
        box.getItems().setAll(predefined);
        box.valueProperty().bindBidirectional(value);
        return box;
    }
}
