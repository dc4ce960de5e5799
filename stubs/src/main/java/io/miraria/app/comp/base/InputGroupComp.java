// Stand-in for the host application's InputGroupComp: components joined into one input row; the main one takes the focus.
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;

import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class InputGroupComp extends Comp<HBox> {

    private final List<? extends BaseRegionBuilder<?, ?>> entries;
    private BaseRegionBuilder<?, ?> mainReference;

    public InputGroupComp(List<? extends BaseRegionBuilder<?, ?>> entries) {
        this.entries = entries;
    }

    public InputGroupComp setMainReference(BaseRegionBuilder<?, ?> main) {
        this.mainReference = main;
        return this;
    }

    @Override
    protected HBox createBase() {
        var box = new HBox();
        for (var e : entries) {
            var region = e.build();
            if (e == mainReference) {
                HBox.setHgrow(region, Priority.ALWAYS);
                box.focusedProperty().subscribe(f -> { if (f) region.requestFocus(); });
            }
            box.getChildren().add(region);
        }
        return box;
    }
}
