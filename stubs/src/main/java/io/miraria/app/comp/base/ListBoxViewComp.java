// Stand-in for the host application's ListBoxViewComp: a vertical list with one built component per item, rebuilt on change.
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;

import java.util.function.Function;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class ListBoxViewComp<T> extends Comp<Region> {

    private final ObservableList<T> shown;
    private final ObservableList<T> all;
    private final Function<T, ? extends BaseRegionBuilder<?, ?>> compFunction;
    private final boolean scrollBar;

    public ListBoxViewComp(
            ObservableList<T> shown, ObservableList<T> all, Function<T, ? extends BaseRegionBuilder<?, ?>> compFunction, boolean scrollBar) {
        this.shown = shown;
        this.all = all;
        this.compFunction = compFunction;
        this.scrollBar = scrollBar;
    }

    @Override
    protected Region createBase() {
        var box = new VBox(5);
        Runnable refresh = () -> box.getChildren().setAll(shown.stream().map(t -> (javafx.scene.Node) compFunction.apply(t).build()).toList());
        refresh.run();
        shown.addListener((ListChangeListener<T>) c -> refresh.run());
        if (!scrollBar) {
            return box;
        }
        var scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        return scroll;
    }
}
