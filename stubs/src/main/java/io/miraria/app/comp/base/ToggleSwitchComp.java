// Stand-in for the host application's ToggleSwitchComp: an on/off switch bound to a boolean property.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

public class ToggleSwitchComp extends Comp<CheckBox> {

    private final Property<Boolean> selected;
    private final ObservableValue<String> name;

    public ToggleSwitchComp(Property<Boolean> selected, ObservableValue<String> name, Object graphic) {
        this.selected = selected;
        this.name = name;
    }

    @Override
    protected CheckBox createBase() {
        var box = new CheckBox();
        if (name != null) {
            box.textProperty().bind(name);
        }
        box.selectedProperty().bindBidirectional(selected);
        return box;
    }
}
