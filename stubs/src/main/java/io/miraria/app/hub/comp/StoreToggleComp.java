// Stand-in for the host application's StoreToggleComp: a toggle on an entry's row that sets a flag of its store's state.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.CheckBox;

public final class StoreToggleComp extends Comp<CheckBox> {

    private final String nameKey;
    private final Runnable build;
    private final CheckBox box = new CheckBox();

    private StoreToggleComp(String nameKey, Runnable build) {
        this.nameKey = nameKey;
        this.build = build;
    }

    /** A toggle of the section's store: shows the value read from it, and sets it there when toggled (the children are shown again). */
    @SuppressWarnings("unchecked")
    public static <T extends DataStore> StoreToggleComp childrenToggle(
            String nameKey, boolean graphic, StoreSection section, Function<T, Boolean> initial, BiConsumer<T, Boolean> change) {
        var store = (T) section.getWrapper().getEntry().getStore();
        var comp = new StoreToggleComp[1];
        comp[0] = new StoreToggleComp(nameKey, () -> {
            comp[0].box.setSelected(Boolean.TRUE.equals(initial.apply(store)));
            comp[0].box.selectedProperty().addListener((o, old, now) -> change.accept(store, now));
        });
        return comp[0];
    }

    @Override
    protected CheckBox createBase() {
        if (nameKey != null) {
            box.textProperty().bind(AppI18n.observable(nameKey));
        }
        build.run();
        return box;
    }
}
