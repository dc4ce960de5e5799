// Stand-in for the host application's StoreToggleComp: an on/off switch on an entry that reads and sets a flag of its store's state.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.StatefulDataStore;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.CheckBox;

public final class StoreToggleComp extends Comp<CheckBox> {

    private final String nameKey;
    private final StatefulDataStore<DataStoreState> store;
    private final Function<StatefulDataStore<DataStoreState>, Boolean> initial;
    private final BiConsumer<StatefulDataStore<DataStoreState>, Boolean> changed;

    private StoreToggleComp(
            String nameKey,
            StatefulDataStore<DataStoreState> store,
            Function<StatefulDataStore<DataStoreState>, Boolean> initial,
            BiConsumer<StatefulDataStore<DataStoreState>, Boolean> changed) {
        this.nameKey = nameKey;
        this.store = store;
        this.initial = initial;
        this.changed = changed;
    }

    /** A toggle that decides which children of the section's entry are shown; the list is shown again on change. */
    @SuppressWarnings("unchecked")
    public static StoreToggleComp childrenToggle(
            String nameKey,
            boolean graphic,
            StoreSection section,
            Function<StatefulDataStore<DataStoreState>, Boolean> initial,
            BiConsumer<StatefulDataStore<DataStoreState>, Boolean> changed) {
        return new StoreToggleComp(
                nameKey, (StatefulDataStore<DataStoreState>) section.getWrapper().getEntry().getStore(), initial, changed);
    }

    @Override
    protected CheckBox createBase() {
        var box = new CheckBox(nameKey != null ? io.miraria.app.core.AppI18n.get(nameKey) : null);
        box.setSelected(Boolean.TRUE.equals(initial.apply(store)));
        box.selectedProperty().addListener((obs, o, n) -> changed.accept(store, n));
        return box;
    }
}
