// Stand-in for the host application's TileButtonComp: a wide button with a name, a description, an icon and content on the right.
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;

import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import lombok.Setter;

public class TileButtonComp extends Comp<Button> {

    private final ObservableValue<String> name;
    private final ObservableValue<String> description;
    private final ObservableValue<String> icon;
    private final Consumer<ActionEvent> action;

    @Setter
    private BaseRegionBuilder<?, ?> right;

    @Setter
    private double iconSize = 1;

    public TileButtonComp(String nameKey, String descriptionKey, String icon, Consumer<ActionEvent> action) {
        this(AppI18n.observable(nameKey), AppI18n.observable(descriptionKey), new SimpleStringProperty(icon), action);
    }

    public TileButtonComp(
            ObservableValue<String> name, ObservableValue<String> description, ObservableValue<String> icon, Consumer<ActionEvent> action) {
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.action = action;
    }

    @Override
    protected Button createBase() {
        var title = new Label();
        title.textProperty().bind(name);
        var desc = new Label();
        desc.textProperty().bind(description);
        var iconLabel = new org.kordamp.ikonli.javafx.FontIcon();
        icon.subscribe(i -> {
            if (i != null) {
                iconLabel.setIconLiteral(i);
            }
        });
        iconLabel.setScaleX(iconSize);
        iconLabel.setScaleY(iconSize);
        var content = new BorderPane(new VBox(title, desc));
        content.setLeft(iconLabel);
        if (right != null) {
            content.setRight(right.build());
        }
        var b = new Button();
        b.setGraphic(content);
        b.setMaxWidth(Double.MAX_VALUE);
        b.setOnAction(e -> {
            if (action != null) {
                action.accept(e);
            }
        });
        return b;
    }
}
