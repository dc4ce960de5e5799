// Stand-in for the host application's BaseRegionBuilder: builds a JavaFX region and applies the queued settings to it.
package io.miraria.app.comp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.layout.Region;

public abstract class BaseRegionBuilder<R extends Region, B extends BaseRegionBuilder<R, B>> {

    private final List<Consumer<R>> augments = new ArrayList<>();

    // Kept so that a modal shown on the console can skip hidden and disabled parts.
    @lombok.Getter
    private ObservableValue<Boolean> hidden;

    @lombok.Getter
    private ObservableValue<Boolean> disabled;

    protected abstract R createBase();

    public R build() {
        var r = createBase();
        augments.forEach(a -> a.accept(r));
        return r;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B apply(Consumer<? super R> c) {
        augments.add(c::accept);
        return self();
    }

    public B style(String styleClass) {
        return apply(r -> r.getStyleClass().add(styleClass));
    }

    public B padding(Insets insets) {
        return apply(r -> r.setPadding(insets));
    }

    public B minWidth(double v) {
        return apply(r -> r.setMinWidth(v));
    }

    public B prefWidth(double v) {
        return apply(r -> r.setPrefWidth(v));
    }

    public B maxWidth(double v) {
        return apply(r -> r.setMaxWidth(v));
    }

    public B minHeight(double v) {
        return apply(r -> r.setMinHeight(v));
    }

    public B prefHeight(double v) {
        return apply(r -> r.setPrefHeight(v));
    }

    public B maxHeight(double v) {
        return apply(r -> r.setMaxHeight(v));
    }

    // Hidden regions are invisible and take no space.
    public B hide(ObservableValue<Boolean> hidden) {
        this.hidden = hidden;
        return apply(r -> {
            r.visibleProperty().bind(hidden.map(h -> h == null || !h));
            r.managedProperty().bind(r.visibleProperty());
        });
    }

    public B disable(ObservableValue<Boolean> disabled) {
        this.disabled = disabled;
        return apply(r -> r.disableProperty().bind(disabled.map(d -> d != null && d)));
    }

    // Grows horizontally inside an HBox.
    public B hgrow() {
        return apply(r -> javafx.scene.layout.HBox.setHgrow(r, javafx.scene.layout.Priority.ALWAYS));
    }

    /** Grows to the available width and/or height. */
    public B grow(boolean width, boolean height) {
        return apply(r -> {
            if (width) {
                r.setMaxWidth(Double.MAX_VALUE);
                javafx.scene.layout.HBox.setHgrow(r, javafx.scene.layout.Priority.ALWAYS);
            }
            if (height) {
                r.setMaxHeight(Double.MAX_VALUE);
                javafx.scene.layout.VBox.setVgrow(r, javafx.scene.layout.Priority.ALWAYS);
            }
        });
    }

    public B describe(Consumer<RegionDescriptor> c) {
        return apply(r -> {
            var d = new RegionDescriptor();
            c.accept(d);
            d.applyTo(r);
        });
    }
}
