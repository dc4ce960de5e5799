// Stand-in for the host application's VerticalComp: a JavaFX vertical box holding the built child components.
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;

import java.util.List;

import javafx.scene.layout.VBox;

public class VerticalComp extends Comp<VBox> {

    @lombok.Getter
    private final List<? extends BaseRegionBuilder<?, ?>> entries;

    public VerticalComp(List<? extends BaseRegionBuilder<?, ?>> entries) {
        this.entries = entries;
    }

    public VerticalComp spacing(double spacing) {
        apply(b -> b.setSpacing(spacing));
        return this;
    }

    @Override
    protected VBox createBase() {
        var box = new VBox();
        entries.forEach(e -> box.getChildren().add(e.build()));
        return box;
    }
}
