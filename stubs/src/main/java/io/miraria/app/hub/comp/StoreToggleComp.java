// Stand-in for the host application's StoreToggleComp: an on/off switch in an entry's row that changes the entry's store (its state).
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.StatefulDataStore;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.CheckBox;

import lombok.Getter;

public class StoreToggleComp extends Comp<CheckBox> {

    /** The switch's value; a change is handed to the entry's store. */
    @Getter
    private final Property<Boolean> value;

    private StoreToggleComp(Property<Boolean> value) {
        this.value = value;
    }

    /** The switch that shows or hides some of the entry's children, read from and written to its store. */
    @SuppressWarnings("unchecked")
    public static <S extends DataStoreState> StoreToggleComp childrenToggle(
            String nameKey,
            boolean graphic,
            StoreSection section,
            Function<StatefulDataStore<S>, Boolean> initial,
            BiConsumer<StatefulDataStore<S>, Boolean> changed) {
        var store = (StatefulDataStore<S>) section.getWrapper().getEntry().getStore();
        var value = new SimpleBooleanProperty(Boolean.TRUE.equals(initial.apply(store)));
        value.addListener((obs, o, n) -> changed.accept(store, n));
        return new StoreToggleComp(value.asObject());
    }

    @Override
    protected CheckBox createBase() {
        var box = new CheckBox();
        box.selectedProperty().bindBidirectional(value);
        return box;
    }
}
