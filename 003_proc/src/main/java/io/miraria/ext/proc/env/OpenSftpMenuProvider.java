/*
 * Adds an entry to the file browser's open menu that opens a second browser tab over SFTP on a VM
 * store, starting at the selected directory. isApplicable shows the entry only when the tab has a
 * shell, the tab's store is a VmSftpStore, the browser is a full session model and exactly one
 * directory is selected. execute relies on those same checks when it reads the first row and casts
 * the store.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.core.FileKind;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.ext.proc.vm.VmSftpStore;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class OpenSftpMenuProvider implements BrowserMenuLeafProvider {

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
        // The first row is read before the async call so that the path lambda below captures it;
        // isApplicable admits only single-row selections.
        var fileRows = rows.getFirst();
        if (model.getBrowserModel() instanceof BrowserFullSessionModel o) {
            // The first lambda builds the SFTP file system from the VM store, the second picks the
            // directory to open in it, and the last argument is passed as null.
            o.openFileSystemAsync(
                    model.getEntry().asNeeded(),
                    ref -> {
                        VmSftpStore store = (VmSftpStore) ref.getStore();
                        var fs = store.createSftpFileSystem();
                        return fs;
                    },
                    fs -> {
                        return fileRows.getRawFileEntry().getPath();
                    },
                    null);
        }
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
        var shell = model.getFileSystem().getShell();
        if (shell.isEmpty()) {
            return false;
        }

        if (!(model.getEntry().getStore() instanceof VmSftpStore)) {
            return false;
        }

        if (!(model.getBrowserModel() instanceof BrowserFullSessionModel)) {
            return false;
        }

        // Only a single selection qualifies, so selecting two directories hides the entry.
        if (rows.size() != 1) {
            return false;
        }

        // With exactly one row, allMatch reduces to checking that this row is a directory; files
        // and any other kind return false.
        var validDir = rows.stream().allMatch(row -> {
            if (row.getRawFileEntry().getKind() == FileKind.DIRECTORY) {
                return true;
            }
            return false;
        });
        if (!validDir) {
            return false;
        }

        return true;
    }

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2n-newspaper-variant-multiple");
    }

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
        return AppI18n.observable("openSftp");
    }

    @Override
    public boolean acceptsEmptySelection() {
        return true;
    }
}
