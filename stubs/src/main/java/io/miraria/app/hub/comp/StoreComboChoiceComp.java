// Stand-in for the host application's StoreComboChoiceComp: an editable drop-down that takes a saved entry or a typed-in host.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.LinkedHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;
import lombok.Value;

public final class StoreComboChoiceComp<T extends DataStore> extends Comp<ComboBox<String>> {

    /** Either a typed-in host or a saved entry. */
    @Value
    public static class ComboValue<T extends DataStore> {

        String manualHost;
        DataStoreEntryRef<T> ref;

        /** Null when neither is given. */
        public static <T extends DataStore> ComboValue<T> of(String manualHost, DataStoreEntryRef<T> ref) {
            return manualHost == null && ref == null ? null : new ComboValue<>(manualHost, ref);
        }
    }

    private final Function<T, String> nameFunction;
    private final DataStoreEntry self;
    private final Property<? extends ComboValue<? extends T>> selected;
    private final Class<T> storeClass;
    private final Predicate<DataStoreEntryRef<T>> filter;
    private final DataStoreCategory category;

    public StoreComboChoiceComp(
            Function<T, String> nameFunction,
            DataStoreEntry self,
            Property<? extends ComboValue<? extends T>> selected,
            Class<T> storeClass,
            Predicate<DataStoreEntryRef<T>> filter,
            DataStoreCategory category) {
        this.nameFunction = nameFunction;
        this.self = self;
        this.selected = selected;
        this.storeClass = storeClass;
        this.filter = filter;
        this.category = category;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected ComboBox<String> createBase() {
        var byName = new LinkedHashMap<String, DataStoreEntryRef<T>>();
        if (DataStorage.get() != null) {
            DataStorage.get().getStoreEntries().stream()
                    .filter(e -> storeClass.isInstance(e.getStore()) && !e.equals(self))
                    .map(e -> e.<T>ref())
                    .filter(ref -> filter == null || filter.test(ref))
                    .forEach(ref -> byName.put(ref.get().getName() + " (" + nameFunction.apply(ref.getStore()) + ")", ref));
        }
        var box = new ComboBox<String>();
        box.setEditable(true);
        box.getItems().addAll(byName.keySet());
        var current = selected.getValue();
        if (current != null) {
            box.setValue(current.getRef() != null
                    ? byName.entrySet().stream()
                            .filter(en -> en.getValue().equals(current.getRef()))
                            .map(en -> en.getKey())
                            .findFirst()
                            .orElse(null)
                    : current.getManualHost());
        }
        box.valueProperty().addListener((obs, o, n) -> {
            var ref = byName.get(n);
            ((Property) selected).setValue(ref != null ? ComboValue.of(null, ref) : ComboValue.of(n == null || n.isBlank() ? null : n.strip(), null));
        });
        return box;
    }
}
