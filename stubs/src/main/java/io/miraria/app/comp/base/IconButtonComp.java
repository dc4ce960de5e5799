// Stand-in for the host application's IconButtonComp: a small button showing an icon, with its action.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;
import io.miraria.app.platform.LabelGraphic;

import javafx.scene.control.Button;

public class IconButtonComp extends Comp<Button> {

    private final LabelGraphic graphic;
    private final Runnable listener;

    public IconButtonComp(LabelGraphic graphic, Runnable listener) {
        this.graphic = graphic;
        this.listener = listener;
    }

    @Override
    protected Button createBase() {
        var b = new Button();
        b.setGraphic(graphic != null ? graphic.createGraphicNode() : null);
        b.setOnAction(e -> {
            if (listener != null) {
                listener.run();
            }
            e.consume();
        });
        return b;
    }
}
