// Stand-in for the host application's ButtonComp: a JavaFX button with an observed text, optional graphic and action.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;

public class ButtonComp extends Comp<Button> {

    private final ObservableValue<String> name;
    private final Node graphic;
    private final Runnable listener;

    public ButtonComp(ObservableValue<String> name, Runnable listener) {
        this(name, (Node) null, listener);
    }

    // An icon graphic, shown by its name when built (no icon font is loaded).
    private ObservableValue<io.miraria.app.platform.LabelGraphic> labelGraphic;

    public ButtonComp(ObservableValue<String> name, ObservableValue<io.miraria.app.platform.LabelGraphic> graphic, Runnable listener) {
        this(name, (Node) null, listener);
        this.labelGraphic = graphic;
    }

    public ButtonComp(ObservableValue<String> name, Node graphic, Runnable listener) {
        this.name = name;
        this.graphic = graphic;
        this.listener = listener;
    }

    @Override
    protected Button createBase() {
        var b = new Button();
        if (name != null) {
            b.textProperty().bind(name);
        }
        if (graphic != null) {
            b.setGraphic(graphic);
        } else if (labelGraphic != null && labelGraphic.getValue() instanceof io.miraria.app.platform.LabelGraphic.IconGraphic i) {
            b.setGraphic(i.createGraphicNode());
        }
        b.setOnAction(e -> {
            if (listener != null) {
                listener.run();
            }
            e.consume();
        });
        return b;
    }
}
