// Stand-in for the host application's StoreToggleComp: a switch on an entry that reads and writes a flag of its store (e.g. whether stopped children are shown).
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ToggleSwitchComp;
import io.miraria.app.ext.StatefulDataStore;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.CheckBox;

public final class StoreToggleComp extends Comp<CheckBox> {

    private final BooleanProperty value;

    private StoreToggleComp(BooleanProperty value) {
        this.value = value;
    }

    /** Starts at the store's flag; each change is written back to the store. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends StatefulDataStore> StoreToggleComp childrenToggle(
            String nameKey, boolean graphic, StoreSection section, Function<T, Boolean> initial, BiConsumer<T, Boolean> onChange) {
        var store = (T) section.getWrapper().getEntry().getStore();
        var value = new SimpleBooleanProperty(Boolean.TRUE.equals(initial.apply(store)));
        value.addListener((observable, oldValue, newValue) -> onChange.accept(store, newValue));
        return new StoreToggleComp(value);
    }

    @Override
    protected CheckBox createBase() {
        return new ToggleSwitchComp(value, null, null).build();
    }
}
