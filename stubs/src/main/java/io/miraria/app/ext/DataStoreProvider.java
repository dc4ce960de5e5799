// Stand-in for the host application's DataStoreProvider: one connection type (id, store classes, dialog, launch).
package io.miraria.app.ext;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.Comp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

public interface DataStoreProvider {

    String getId();

    List<Class<?>> getStoreClasses();

    default FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return null;
    }

    /** What opening the entry does; by default its launch. */
    default FailableRunnable<Exception> activateAction(DataStoreEntry entry) {
        return launch(entry);
    }

    /** What opening the entry from the file browser does; null when it cannot be opened there. */
    default FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return null;
    }

    /** Higher comes first among the types of a creation category. */
    default int getOrderPriority() {
        return 0;
    }

    /** Extra words the connection search matches the entry by. */
    default List<String> getSearchableTerms(DataStore store) {
        return List.of();
    }

    default DataStoreCreationCategory getCreationCategory() {
        return null;
    }

    default DataStoreUsageCategory getUsageCategory() {
        return null;
    }

    /** The entry this one is shown below (its synthetic parent, if any); null for top-level entries. */
    default DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        return getSyntheticParent(entry);
    }

    /** A group entry made on demand to hold this entry; null for none. */
    default DataStoreEntry getSyntheticParent(DataStoreEntry entry) {
        return null;
    }

    default String displayName(DataStoreEntry entry) {
        return entry.getName();
    }

    default DocumentationLink getHelpLink() {
        return null;
    }

    default boolean shouldShowScan() {
        return true;
    }

    default Comp<?> stateDisplay(StoreEntryWrapper w) {
        return null;
    }

    default ObservableValue<String> informationString(StoreSection section) {
        return null;
    }

    default GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        return null;
    }

    /** Called when the host resets its state (for example before shutting down). */
    default void reset() {}

    default String getDisplayIconFileName(DataStore store) {
        return null;
    }

    default DataStore defaultStore(DataStoreCategory category) {
        return null;
    }

    /** A one-line summary of the entry (e.g. user@host:port); null for none. */
    default String summaryString(StoreEntryWrapper wrapper) {
        return null;
    }

    /** Whether an incomplete entry shows what is missing. */
    default boolean showIncompleteInfo() {
        return false;
    }

    /** Whether entries below the local machine may be shared through the vault. */
    default boolean isShareableFromLocalMachine() {
        return false;
    }

    default boolean isShareable(DataStoreEntry entry) {
        return true;
    }

    /** Short extra labels shown next to the entry. */
    default List<String> formatAdditionalInformation(StoreSection section, io.miraria.app.process.SystemState state) {
        return List.of();
    }

    /** Whether the entry's settings can be edited after it is created. */
    default boolean canConfigure() {
        return false;
    }

    /** The entry's row in the connection list; null for the plain one. */
    default io.miraria.app.hub.comp.StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        return null;
    }

    /** Whether the entry is shown in the connection list (a parent's "show offline" choice may hide it). */
    default boolean shouldShow(StoreEntryWrapper wrapper) {
        return true;
    }
}
