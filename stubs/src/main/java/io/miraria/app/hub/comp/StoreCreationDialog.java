// Stand-in for the host application's StoreCreationDialog: the dialog that creates a new entry from a prefilled store.
package io.miraria.app.hub.comp;

import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.ValidatableStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.JacksonMapper;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import lombok.SneakyThrows;

public class StoreCreationDialog {

    /**
     * Asks for the new entry's name and its store, shown as the store's JSON with the given values filled in (fields
     * typed as a JSON object are laid over it). On finish the store is checked (when complete is required, and against
     * its system), then added to the storage and handed to the listener.
     */
    public static void showCreation(DataStore base, DataStoreCreationCategory category, Consumer<StoreEntryWrapper> listener,
            boolean requireComplete) {
        show(null, base, listener, requireComplete);
    }

    /** The same with the name prefilled, handing the new entry to the listener. */
    public static void showCreation(String initialName, DataStore base, DataStoreCreationCategory category,
            Consumer<DataStoreEntry> listener, boolean requireComplete) {
        show(initialName, base, w -> listener.accept(w.getEntry()), requireComplete);
    }

    @SneakyThrows
    private static void show(String initialName, DataStore base, Consumer<StoreEntryWrapper> listener, boolean requireComplete) {
        var mapper = JacksonMapper.getDefault();
        var baseJson = mapper.writer().without(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT)
                .writeValueAsString(base);
        var name = new SimpleStringProperty(initialName);
        var json = new SimpleStringProperty(baseJson);
        var finished = new SimpleBooleanProperty();
        var content = new VerticalComp(List.of(
                new LabelComp("name"), new TextFieldComp(name), new LabelComp("store"), new TextFieldComp(json)));
        ModalOverlay.of("newConnection", content)
                .addButton(ModalButton.cancel())
                .addButton(ModalButton.ok(ModalButton.toggle(finished)))
                .showAndWait();
        if (!finished.get()) {
            return;
        }
        var node = (ObjectNode) mapper.readTree(baseJson);
        var typed = mapper.readTree(json.get());
        if (typed instanceof ObjectNode o) {
            node.setAll(o);
        }
        var store = mapper.treeToValue(node, DataStore.class);
        if (requireComplete) {
            store.checkComplete();
        }
        var entry = name.get() != null && !name.get().isBlank()
                ? DataStoreEntry.createNew(name.get().strip(), store)
                : DataStoreEntry.createNew(store);
        validate(entry);
        entry = DataStorage.get().addStoreEntryIfNotPresent(entry);
        listener.accept(new StoreEntryWrapper(entry));
    }

    /**
     * The dialog's check of a new entry against its system, when its store can be checked; the entry is the one in
     * progress meanwhile, as a recovery step during the check may replace its store.
     */
    public static void validate(DataStoreEntry entry) throws Exception {
        if (entry.getStore() instanceof ValidatableStore v) {
            DataStorage.get().setEntryInProgress(entry);
            try {
                v.validate();
            } finally {
                DataStorage.get().setEntryInProgress(null);
            }
        }
    }

    /** Asks to edit the entry's settings; the console start has no dialog to open, so it tells so. */
    public static void showEdit(DataStoreEntry entry) {
        System.err.println("Edit the settings of " + entry.getName() + " to open it");
    }
}
