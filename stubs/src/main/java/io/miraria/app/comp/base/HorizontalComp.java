// Stand-in for the host application's HorizontalComp: a JavaFX horizontal box holding the built child components.
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;

import java.util.List;

import javafx.scene.layout.HBox;

public class HorizontalComp extends Comp<HBox> {

    @lombok.Getter
    private final List<? extends BaseRegionBuilder<?, ?>> entries;

    public HorizontalComp(List<? extends BaseRegionBuilder<?, ?>> entries) {
        this.entries = entries;
    }

    public HorizontalComp spacing(double spacing) {
        apply(b -> b.setSpacing(spacing));
        return this;
    }

    @Override
    protected HBox createBase() {
        var box = new HBox();
        entries.forEach(e -> box.getChildren().add(e.build()));
        return box;
    }
}
