// Stand-in for the host application's StackComp: a JavaFX stack pane holding the built child components.
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;

import java.util.List;

import javafx.scene.layout.StackPane;

public class StackComp extends Comp<StackPane> {

    private final List<? extends BaseRegionBuilder<?, ?>> entries;

    public StackComp(List<? extends BaseRegionBuilder<?, ?>> entries) {
        this.entries = entries;
    }

    @Override
    protected StackPane createBase() {
        var box = new StackPane();
        entries.forEach(e -> box.getChildren().add(e.build()));
        return box;
    }
}
