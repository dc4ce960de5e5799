// Stand-in for the host application's BrowserFileSystemTabModel: a browser tab showing one store's file system.
package io.miraria.app.browser.file;

import io.miraria.app.browser.BrowserAbstractSessionModel;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Getter;
import lombok.SneakyThrows;

@Getter
public class BrowserFileSystemTabModel {

    public enum SelectionMode {
        ALL
    }

    private final BrowserAbstractSessionModel<?> browserModel;
    private final DataStoreEntryRef<? extends FileSystemStore> entry;
    private final SelectionMode selectionMode;
    private FileSystem fileSystem;
    private final BrowserFileListModel fileList = new BrowserFileListModel();
    /** The directory the tab shows. */
    private final javafx.beans.property.ObjectProperty<io.miraria.core.FilePath> currentPath =
            new javafx.beans.property.SimpleObjectProperty<>();

    public BrowserFileSystemTabModel(
            BrowserAbstractSessionModel<?> browserModel,
            DataStoreEntryRef<? extends FileSystemStore> entry,
            SelectionMode selectionMode) {
        this.browserModel = browserModel;
        this.entry = entry;
        this.selectionMode = selectionMode;
    }

    /** The tab's title: its entry's name. */
    public javafx.beans.value.ObservableValue<String> getName() {
        return new javafx.beans.property.SimpleStringProperty(entry.get().getName());
    }

    /** What is known of the file system's shell (its user, whether it is root). */
    public io.miraria.app.process.ShellView getCache() {
        return fileSystem.getShell().orElseThrow().view();
    }

    /** Opens the store's file system. */
    @SneakyThrows
    public void init() {
        fileSystem = entry.getStore().createFileSystem().open();
    }

    /** Shows the directory: its files become the rows of the file list. */
    @SneakyThrows
    public void cdSync(io.miraria.core.FilePath dir) {
        try (var list = fileSystem.listFiles(fileSystem, dir)) {
            fileList.getAll().setValue(list.map(e -> new BrowserEntry(e, this)).toList());
            currentPath.set(dir);
        }
    }

    /** Nothing is kept pending here, so the tab can always close at once. */
    public boolean canImmediatelyClose() {
        return true;
    }

    public void close() {
        if (fileSystem == null) {
            return;
        }
        try {
            fileSystem.close();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
        }
        fileSystem = null;
    }
}
