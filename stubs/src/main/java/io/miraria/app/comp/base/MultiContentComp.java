// Stand-in for the host application's MultiContentComp: stacked components, each shown while its condition holds.
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;

import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.scene.layout.StackPane;

public class MultiContentComp extends Comp<StackPane> {

    private final Map<? extends BaseRegionBuilder<?, ?>, ObservableValue<Boolean>> content;
    private final boolean requestFocus;

    public MultiContentComp(Map<? extends BaseRegionBuilder<?, ?>, ObservableValue<Boolean>> content, boolean requestFocus) {
        this.content = content;
        this.requestFocus = requestFocus;
    }

    @Override
    protected StackPane createBase() {
        var pane = new StackPane();
        content.forEach((comp, shown) -> {
            var r = comp.build();
            r.visibleProperty().bind(shown.map(b -> b != null && b));
            r.managedProperty().bind(r.visibleProperty());
            if (requestFocus) {
                r.visibleProperty().subscribe(v -> {
                    if (v) {
                        r.requestFocus();
                    }
                });
            }
            pane.getChildren().add(r);
        });
        return pane;
    }
}
