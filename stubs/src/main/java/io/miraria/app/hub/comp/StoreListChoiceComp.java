// Stand-in for the host application's StoreListChoiceComp: an editable list of references to saved entries of one kind.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.function.Predicate;

import javafx.beans.property.ListProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

public final class StoreListChoiceComp<T extends DataStore> extends Comp<VBox> {

    private final ListProperty<DataStoreEntryRef<T>> selected;
    private final Class<T> storeClass;
    private final Predicate<DataStoreEntryRef<T>> applicable;
    private final DataStoreCategory category;

    public StoreListChoiceComp(
            ListProperty<DataStoreEntryRef<T>> selected,
            Class<T> storeClass,
            Predicate<DataStoreEntryRef<T>> applicable,
            DataStoreCategory category) {
        this.selected = selected;
        this.storeClass = storeClass;
        this.applicable = applicable;
        this.category = category;
    }

    @Override
    protected VBox createBase() {
        var list = new ListView<DataStoreEntryRef<T>>(selected);
        var add = new ComboBox<DataStoreEntryRef<T>>();
        if (DataStorage.get() != null) {
            DataStorage.get().getStoreEntries().stream()
                    .filter(e -> storeClass.isInstance(e.getStore()))
                    .map(e -> e.<T>ref())
                    .filter(applicable)
                    .forEach(add.getItems()::add);
        }
        add.valueProperty().addListener((obs, o, n) -> {
            if (n != null && applicable.test(n)) {
                selected.add(n);
            }
        });
        return new VBox(list, add);
    }
}
