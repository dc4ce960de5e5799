// Stand-in for the host application's ChoiceComp: a drop-down that sets a property to the chosen value.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;
import io.miraria.app.util.Translatable;

import java.util.List;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

public class ChoiceComp<T> extends Comp<ComboBox<T>> {

    private final Property<T> value;
    private final List<T> choices;
    private final boolean includeNone;

    private ChoiceComp(Property<T> value, List<T> choices, boolean includeNone) {
        this.value = value;
        this.choices = choices;
        this.includeNone = includeNone;
    }

    /** The choices are the map's keys, each shown by its text. */
    public ChoiceComp(Property<T> value, java.util.Map<T, javafx.beans.value.ObservableValue<String>> choices, boolean includeNone) {
        this(value, java.util.List.copyOf(choices.keySet()), includeNone);
        this.texts = choices;
    }

    private java.util.Map<T, javafx.beans.value.ObservableValue<String>> texts;

    /** The choices are shown by their translated text; with includeNone an empty choice comes first. */
    public static <T extends Translatable> ChoiceComp<T> ofTranslatable(Property<T> value, List<T> choices, boolean includeNone) {
        return new ChoiceComp<>(value, choices, includeNone);
    }

    @Override
    protected ComboBox<T> createBase() {
        var box = new ComboBox<T>();
        if (includeNone) {
            box.getItems().add(null);
        }
        box.getItems().addAll(choices);
        box.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : texts != null ? texts.get(item).getValue() : text(item));
            }
        });
        box.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : texts != null ? texts.get(item).getValue() : text(item));
            }
        });
        box.valueProperty().bindBidirectional(value);
        return box;
    }

    private static String text(Object item) {
        return item instanceof Translatable t ? t.toTranslatedString().getValue() : item.toString();
    }
}
