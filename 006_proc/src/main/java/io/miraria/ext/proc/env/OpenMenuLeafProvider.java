/*
 * A single entry in the Open menu branch for one OpenActionKind. The kind decides whether the
 * entry applies to the tab's store and which translation key names it. The stored function turns
 * the tab's entry and a target path into an action, which is then run asynchronously.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.ssh.OpenActionKind;

import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.value.ObservableValue;

final class OpenMenuLeafProvider implements BrowserMenuLeafProvider {

    private BiFunction<DataStoreEntryRef<ShellStore>, FilePath, AbstractAction> setupAction;
    private OpenActionKind kind;

    OpenMenuLeafProvider(
            BiFunction<DataStoreEntryRef<ShellStore>, FilePath, AbstractAction> setupAction, OpenActionKind kind) {
        this.setupAction = setupAction;
        this.kind = kind;
    }

    @SuppressWarnings("unchecked")
    public void execute(BrowserFileSystemTabModel fileSystem, List<BrowserEntry> selected) {
        // With no selection the tab's current path is used. Otherwise only the first selected
        // entry counts, and any other selected entries are ignored.
        var target = selected.isEmpty() ? fileSystem.getCurrentPath().get() : selected.getFirst().getRawFileEntry().getPath();
        // The tab's entry is cast through asNeeded to the shell store reference that the function
        // expects, which is why unchecked warnings are suppressed.
        var entry = setupAction.apply(fileSystem.getEntry().asNeeded(), target);
        entry.executeAsync();
    }

    public boolean isApplicable(BrowserFileSystemTabModel fileSystem, List<BrowserEntry> selected) {
        return kind.isApplicable(fileSystem.getEntry().getStore());
    }

    public ObservableValue<String> getName(BrowserFileSystemTabModel fileSystem, List<BrowserEntry> selected) {
        return AppI18n.observable(kind.getNameKey());
    }

    public boolean acceptsEmptySelection() {
        return true;
    }
}
