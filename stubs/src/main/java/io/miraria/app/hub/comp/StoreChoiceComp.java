// Stand-in for the host application's StoreChoiceComp: a drop-down of saved entries of one kind, bound to a reference property.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.function.Predicate;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;

public final class StoreChoiceComp<T extends DataStore> extends Comp<ComboBox<DataStoreEntryRef<T>>> {

    /** What the choice is for; PROXY offers the systems a connection can go through. */
    public enum Mode {
        HOST,
        PROXY,
        OTHER
    }

    private final Property<DataStoreEntryRef<T>> selected;
    private final Class<?> storeClass;
    private final DataStoreCategory category;
    private final DataStoreEntry self;
    private final Predicate<DataStoreEntryRef<T>> filter;

    private StoreChoiceComp(Property<DataStoreEntryRef<T>> selected, Class<T> storeClass, DataStoreCategory category) {
        this(Mode.HOST, null, selected, storeClass, null, category);
    }

    /** Offers the entries of the class that pass the filter (null: all), leaving out the entry being edited. */
    public StoreChoiceComp(
            Mode mode,
            DataStoreEntry self,
            Property<DataStoreEntryRef<T>> selected,
            Class<?> storeClass,
            Predicate<DataStoreEntryRef<T>> filter,
            DataStoreCategory category) {
        this.selected = selected;
        this.storeClass = storeClass;
        this.category = category;
        this.self = self;
        this.filter = filter;
    }

    public static <T extends DataStore> StoreChoiceComp<T> other(
            Property<DataStoreEntryRef<T>> selected,
            Class<?> storeClass,
            Predicate<DataStoreEntryRef<T>> filter,
            DataStoreCategory category) {
        return new StoreChoiceComp<>(Mode.OTHER, null, selected, storeClass, filter, category);
    }

    /** A choice among the saved shell connections (the systems a command can run on). */
    public static StoreChoiceComp<ShellStore> host(Property<DataStoreEntryRef<ShellStore>> selected, DataStoreCategory category) {
        return new StoreChoiceComp<>(selected, ShellStore.class, category);
    }

    @Override
    protected ComboBox<DataStoreEntryRef<T>> createBase() {
        var box = new ComboBox<DataStoreEntryRef<T>>();
        if (DataStorage.get() != null) {
            DataStorage.get().getStoreEntries().stream()
                    .filter(e -> storeClass.isInstance(e.getStore()) && !e.equals(self))
                    .map(e -> e.<T>ref())
                    .filter(ref -> filter == null || filter.test(ref))
                    .forEach(ref -> box.getItems().add(ref));
        }
        box.setValue(selected.getValue());
        box.valueProperty().addListener((obs, o, n) -> selected.setValue(n));
        return box;
    }
}
