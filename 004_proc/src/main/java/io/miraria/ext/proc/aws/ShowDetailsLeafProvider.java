/*
 * Adds an "Open" menu action, also bound to Alt+Enter, that shows the S3 metadata of the selected
 * files. isApplicable allows it only when the tab's file system wraps an AwsS3FileSystem and every
 * selected row is a plain file, and execute relies on that for its cast. Because the work runs off
 * the calling thread, the menu returns at once.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.core.FileKind;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.util.FileOpener;
import io.miraria.app.util.ThreadHelper;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

@SuppressWarnings("unused")
public final class ShowDetailsLeafProvider implements BrowserMenuLeafProvider {

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public KeyCombination getShortcut() {
        return new KeyCodeCombination(KeyCode.ENTER, KeyCombination.ALT_DOWN);
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
        return AppI18n.observable("showDetails");
    }

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
        // Runs off the calling thread, so the metadata lookups for each row do not block the UI.
        ThreadHelper.runFailableAsync(() -> {
            model.getFileSystem().withFileSystem(fs -> {
                // The cast relies on isApplicable, which enables this action only when the wrapped
                // file system is an AwsS3FileSystem.
                var awss = (AwsS3FileSystem) fs;
                // Each selected file gets its own lookup and its own read-only text view, so
                // selecting three files opens three views.
                for (BrowserEntry r : rows) {
                    var s = awss.getHeadObjectOutput(r.getRawFileEntry().getPath());
                    FileOpener.openReadOnlyString(s);
                }
            });
        });
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
        // allMatch returns true for an empty list, so with no rows selected the action is
        // applicable whenever the wrapped file system is S3.
        return model.getFileSystem().getWrappedFileSystem() instanceof AwsS3FileSystem &&
                rows.stream().allMatch(fileEntry -> fileEntry.getRawFileEntry().getKind() == FileKind.FILE);
    }

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2f-folder-information-outline");
    }
}
