// Stand-in for the host application's StoreToggleComp: a switch on an entry that changes its state (e.g. show non-running children).
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.CheckBox;

public final class StoreToggleComp extends Comp<CheckBox> {

    private final String nameKey;
    private final StoreSection section;
    private final Function<StoreEntryWrapper, Boolean> initial;
    private final BiConsumer<StoreEntryWrapper, Boolean> changed;

    private StoreToggleComp(String nameKey, StoreSection section, Function<StoreEntryWrapper, Boolean> initial,
            BiConsumer<StoreEntryWrapper, Boolean> changed) {
        this.nameKey = nameKey;
        this.section = section;
        this.initial = initial;
        this.changed = changed;
    }

    /** A toggle of which children the section shows; its value is read from and written to the entry's state. */
    public static StoreToggleComp childrenToggle(String nameKey, boolean graphic, StoreSection section,
            Function<StoreEntryWrapper, Boolean> initial, BiConsumer<StoreEntryWrapper, Boolean> changed) {
        return new StoreToggleComp(nameKey, section, initial, changed);
    }

    /** Flips the toggle as a click does; returns its new value. */
    public boolean flip() {
        var value = !Boolean.TRUE.equals(initial.apply(section.getWrapper()));
        changed.accept(section.getWrapper(), value);
        return value;
    }

    @Override
    protected CheckBox createBase() {
        var box = new CheckBox(nameKey);
        var w = section.getWrapper();
        box.setSelected(Boolean.TRUE.equals(initial.apply(w)));
        box.selectedProperty().addListener((obs, o, n) -> changed.accept(w, n));
        return box;
    }
}
