/*
 * A browser menu action that opens the given WSL distribution entry in the full session browser,
 * once for each selected file. Each new tab starts in the directory that matches the file's local
 * path. The start directory is computed later from the new tab's shell, whose parent access
 * translates the Windows path into the distribution's file system.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

final class WslOpenFileSystemProvider implements BrowserMenuLeafProvider {

    private DataStoreEntry store;

    WslOpenFileSystemProvider(DataStoreEntry store) {
        this.store = store;
    }

    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> selected) {
        selected.forEach(entry -> {
            // Selections do nothing when the browser model is not a full session model. Selecting
            // several entries opens one tab per entry.
            if (model.getBrowserModel() instanceof BrowserFullSessionModel browserModel) {
                // Open the distribution at the entry's path, translated into the WSL file system
                FailableFunction<BrowserFileSystemTabModel, FilePath, Exception> initialDirFunction = s -> {
                    var sc = s
                            .getFileSystem()
                            .getShell()
                            .orElseThrow();
                    // This runs against the new tab's shell, which must be present, or orElseThrow
                    // fails.
                    return sc.getParentSystemAccess().translateFromLocalSystemPath(entry.getRawFileEntry().getPath());
                };
                browserModel.openFileSystemAsync(store.ref(), initialDirFunction,null);
            }
        });
    }

    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return new SimpleStringProperty(store.getName());
    }
}
