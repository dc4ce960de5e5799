// Stand-in for the host application's Comp: the older name of a region builder; the base components extend it.
package io.miraria.app.comp;

import java.util.function.Supplier;

import javafx.scene.layout.Region;

public abstract class Comp<R extends Region> extends BaseRegionBuilder<R, Comp<R>> {

    /** The Comp name of build(). */
    public R createRegion() {
        return build();
    }

    public Comp<R> styleClass(String styleClass) {
        return style(styleClass);
    }

    public static Comp<Region> vspacer(double height) {
        return of(() -> RegionBuilder.vspacer(height).build());
    }

    /** Takes up the free horizontal space (in a button bar). */
    public static Comp<Region> hspacer() {
        return of(() -> {
            var r = new Region();
            javafx.scene.layout.HBox.setHgrow(r, javafx.scene.layout.Priority.ALWAYS);
            return r;
        });
    }

    public static Comp<javafx.scene.control.Separator> hseparator() {
        return of(() -> RegionBuilder.hseparator().build());
    }

    public static <R extends Region> Comp<R> of(Supplier<R> supplier) {
        return new Comp<>() {
            @Override
            protected R createBase() {
                return supplier.get();
            }
        };
    }
}
