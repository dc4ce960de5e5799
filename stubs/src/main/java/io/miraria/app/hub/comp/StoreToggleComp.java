// Stand-in for the host application's StoreToggleComp: a switch that reads and writes a flag of an entry's store.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ToggleSwitchComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.StatefulDataStore;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.CheckBox;

public final class StoreToggleComp {

    /** A switch for a flag that decides which children the entry shows; it starts from the store's value and writes changes back. */
    @SuppressWarnings("unchecked")
    public static Comp<CheckBox> childrenToggle(
            String nameKey, boolean graphic, StoreSection section,
            Function<StatefulDataStore<DataStoreState>, Boolean> initial, BiConsumer<StatefulDataStore<DataStoreState>, Boolean> setter) {
        var store = (StatefulDataStore<DataStoreState>) section.getWrapper().getEntry().getStore();
        var value = new SimpleBooleanProperty(initial.apply(store));
        value.addListener((o, old, n) -> setter.accept(store, n));
        return new ToggleSwitchComp(value, nameKey != null ? AppI18n.observable(nameKey) : null, null);
    }
}
