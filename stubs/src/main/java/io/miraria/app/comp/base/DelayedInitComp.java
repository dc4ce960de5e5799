// Stand-in for the host application's DelayedInitComp: builds the wrapped component once its condition holds.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;

import java.util.function.Supplier;

import javafx.scene.layout.StackPane;

public class DelayedInitComp extends Comp<StackPane> {

    private final Comp<?> comp;
    private final Supplier<Boolean> condition;

    public DelayedInitComp(Comp<?> comp, Supplier<Boolean> condition) {
        this.comp = comp;
        this.condition = condition;
    }

    @Override
    protected StackPane createBase() {
        var pane = new StackPane();
        if (condition.get()) {
            pane.getChildren().add(comp.build());
        } else {
            // Checked again when the pane is shown in a scene.
            pane.sceneProperty().subscribe(scene -> {
                if (scene != null && pane.getChildren().isEmpty() && condition.get()) {
                    pane.getChildren().add(comp.build());
                }
            });
        }
        return pane;
    }
}
