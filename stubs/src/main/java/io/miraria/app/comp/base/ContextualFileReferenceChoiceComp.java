// Stand-in for the host application's ContextualFileReferenceChoiceComp: a file path field bound to a property.
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;

import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

import lombok.Value;

public class ContextualFileReferenceChoiceComp extends Comp<TextField> {

    private final Property<FilePath> file;

    public ContextualFileReferenceChoiceComp(
            ObservableValue<? extends DataStoreEntryRef<?>> fileSystem,
            Property<FilePath> file,
            ContextualFileReferenceSync sync,
            List<PreviousFileReference> previousFileReferences,
            Predicate<DataStoreEntry> filter) {
        this.file = file;
    }

    @Override
    protected TextField createBase() {
        var field = new TextField(file.getValue() != null ? file.getValue().toString() : "");
        field.textProperty().addListener((obs, o, n) -> file.setValue(FilePath.parse(n)));
        return field;
    }

    /** A file offered for quick selection. */
    @Value(staticConstructor = "of")
    public static class PreviousFileReference {

        FilePath path;
    }
}
