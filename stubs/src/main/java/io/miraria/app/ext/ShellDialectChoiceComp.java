// Stand-in for the host application's ShellDialectChoiceComp: a drop-down of shell dialects bound to a property.
package io.miraria.app.ext;

import io.miraria.app.comp.Comp;
import io.miraria.app.process.ShellDialect;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;

public final class ShellDialectChoiceComp extends Comp<ComboBox<ShellDialect>> {

    private final List<ShellDialect> available;
    private final Property<ShellDialect> selected;
    private final NullHandling nullHandling;

    public ShellDialectChoiceComp(List<ShellDialect> available, Property<ShellDialect> selected, NullHandling nullHandling) {
        this.available = available;
        this.selected = selected;
        this.nullHandling = nullHandling;
    }

    /** The icon file of a dialect; null (the host's default shell) has the generic one. */
    public static String getImageName(ShellDialect dialect) {
        return dialect != null ? "proc:" + dialect.getId() + "_icon.svg" : "proc:shellEnvironment_icon.svg";
    }

    @Override
    protected ComboBox<ShellDialect> createBase() {
        var box = new ComboBox<ShellDialect>();
        if (nullHandling == NullHandling.NULL_IS_DEFAULT) {
            box.getItems().add(null);
        }
        available.stream().filter(Objects::nonNull).forEach(box.getItems()::add);
        box.setValue(selected.getValue());
        box.valueProperty().addListener((obs, o, n) -> selected.setValue(n));
        return box;
    }

    public enum NullHandling {
        /** Null is offered and means the host's default shell. */
        NULL_IS_DEFAULT
    }
}
