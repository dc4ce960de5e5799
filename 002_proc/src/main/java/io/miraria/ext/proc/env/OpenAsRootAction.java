/*
 * A browser menu action, bound to Shift+R, that opens a selected directory in a new file system
 * tab running as an elevated shell on the same connection. It applies only in a full session
 * browser, to exactly one selected directory, on a non-Windows shell, and it is inactive when the
 * session is already root. execute builds an elevated ShellEnvironmentStore on the tab's entry,
 * wraps it in a new entry with the source's color and category, and opens it at the selected path.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.core.FileKind;
import io.miraria.core.OsType;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public final class OpenAsRootAction implements BrowserMenuLeafProvider {

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public KeyCombination getShortcut() {
        return new KeyCodeCombination(KeyCode.R, KeyCombination.SHIFT_DOWN);
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return AppI18n.observable("openAsRoot");
    }

    @Override
    public boolean acceptsEmptySelection() {
        return true;
    }

    @Override
    public boolean isActive(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // Inactive when the tab's cached state reports a root session, since elevating again
        // changes nothing.
        return !model.getCache().isRoot();
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> targets) {
        if (!(model.getBrowserModel() instanceof BrowserFullSessionModel)) {
            return false;
        }

        // Exactly one target is required, and it must be a directory; a file or a multi-selection
        // hides the action.
        if (targets.size() != 1
                || !targets.stream().allMatch(e -> e.getRawFileEntry().getKind() == FileKind.DIRECTORY)) {
            return false;
        }

        // Requires the tab's shell to be present; Windows shells are excluded.
        return model.getFileSystem().getShell().get().getOsType() != OsType.WINDOWS;
    }

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2s-square-root");
    }

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // The check is repeated here to bind the full session model needed for opening.
        if (!(model.getBrowserModel() instanceof BrowserFullSessionModel fullSessionModel)) {
            return;
        }

        // The host is the tab's own connection entry, and elevated marks the environment to run as
        // root.
        var store = ShellEnvironmentStore.builder()
                .host(model.getEntry().asNeeded())
                .elevated(true)
                .build();
        // The tab named "server" yields an entry named "server (root)".
        var entry = DataStoreEntry.createNew(model.getName().getValue() + " (root)", store);
        entry.setColor(DataStorage.get().getEffectiveColor(model.getEntry().get()));
        entry.setCategoryUuid(model.getEntry().get().getCategoryUuid());
        // The path function ignores the shell and always returns the single selected directory's
        // path.
        fullSessionModel.openFileSystemAsync(entry.ref(), null, shell -> entries.getFirst().getRawFileEntry().getPath(), null);
    }
}
