// Stand-in for the host application's OptionsChoiceBuilder: a choice among classes (e.g. secret strategies) bound to a property.
package io.miraria.app.platform;

import io.miraria.app.comp.Comp;

import java.util.List;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;

import lombok.Builder;

@Builder
public final class OptionsChoiceBuilder {

    private final boolean allowNull;
    private final Property<?> property;
    private final Object customConfiguration;
    private final List<Class<?>> available;

    /** A combo box listing the available choices by class name; the property's current class is selected. */
    public OptionsBuilder build() {
        var comp = Comp.of(() -> {
            var box = new ComboBox<String>();
            if (allowNull) {
                box.getItems().add("");
            }
            available.forEach(c -> box.getItems().add(c.getSimpleName()));
            var current = property.getValue();
            box.getSelectionModel().select(current != null ? current.getClass().getSimpleName() : "");
            return box;
        });
        return new OptionsBuilder().addComp(comp, property);
    }
}
