// Stand-in for the host application's StoreChoiceComp: a drop-down of saved entries of one kind, bound to a reference property.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;

public final class StoreChoiceComp<T extends DataStore> extends Comp<ComboBox<DataStoreEntryRef<T>>> {

    private final Property<DataStoreEntryRef<T>> selected;
    private final Class<T> storeClass;
    private final DataStoreCategory category;

    private StoreChoiceComp(Property<DataStoreEntryRef<T>> selected, Class<T> storeClass, DataStoreCategory category) {
        this.selected = selected;
        this.storeClass = storeClass;
        this.category = category;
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
                    .filter(e -> storeClass.isInstance(e.getStore()))
                    .forEach(e -> box.getItems().add(e.<T>ref()));
        }
        box.setValue(selected.getValue());
        box.valueProperty().addListener((obs, o, n) -> selected.setValue(n));
        return box;
    }
}
