// Stand-in for the host application's Comp: the older name of a region builder; the base components extend it.
package io.miraria.app.comp;

import java.util.function.Supplier;

import javafx.scene.layout.Region;

public abstract class Comp<R extends Region> extends BaseRegionBuilder<R, Comp<R>> {

    public static <R extends Region> Comp<R> of(Supplier<R> supplier) {
        return new Comp<>() {
            @Override
            protected R createBase() {
                return supplier.get();
            }
        };
    }
}
