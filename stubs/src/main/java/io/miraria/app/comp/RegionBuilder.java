// Stand-in for the host application's RegionBuilder: a region builder with factories for plain regions and spacers.
package io.miraria.app.comp;

import java.util.function.Supplier;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public abstract class RegionBuilder<R extends Region> extends BaseRegionBuilder<R, RegionBuilder<R>> {

    public static <R extends Region> RegionBuilder<R> of(Supplier<R> supplier) {
        return new RegionBuilder<>() {
            @Override
            protected R createBase() {
                return supplier.get();
            }
        };
    }

    public static RegionBuilder<Region> empty() {
        return of(Region::new);
    }

    // Grows horizontally inside an HBox.
    public static RegionBuilder<Region> hspacer() {
        return of(() -> {
            var r = new Region();
            HBox.setHgrow(r, Priority.ALWAYS);
            return r;
        });
    }

    public static RegionBuilder<Region> hspacer(double width) {
        return of(() -> {
            var r = new Region();
            r.setMinWidth(width);
            r.setPrefWidth(width);
            r.setMaxWidth(width);
            return r;
        });
    }

    public static RegionBuilder<Region> vspacer(double height) {
        return of(() -> {
            var r = new Region();
            r.setMinHeight(height);
            r.setPrefHeight(height);
            r.setMaxHeight(height);
            VBox.setVgrow(r, Priority.NEVER);
            return r;
        });
    }

    public static RegionBuilder<Separator> hseparator() {
        return of(() -> new Separator(Orientation.HORIZONTAL));
    }
}
