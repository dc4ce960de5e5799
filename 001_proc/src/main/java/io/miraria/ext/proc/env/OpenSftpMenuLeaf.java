/*
 * Adds an OPEN menu entry that opens a selected directory of a VM in a new SFTP file system.
 * isApplicable limits it to shell-backed tabs of an SFTP-capable VmStore inside a full session
 * browser, with exactly one directory selected. execute then has the full session model open the
 * same entry through createSftpFileSystem, starting at that directory.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.FileKind;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.ext.proc.vm.VmStore;

import java.util.List;

import javafx.beans.value.ObservableValue;

public class OpenSftpMenuLeaf implements BrowserMenuLeafProvider {

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // Relies on isApplicable having passed, which needs exactly one selected entry, even
        // though acceptsEmptySelection returns true.
        var e = entries.getFirst();
        if (model.getBrowserModel() instanceof BrowserFullSessionModel fm) {
            fm.openFileSystemAsync(
                    model.getEntry().asNeeded(),
                    store -> ((VmStore) store.getStore()).createSftpFileSystem(),
                    initialDirectory -> e.getRawFileEntry().getPath(),
                    null);
        }
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        if (model.getFileSystem().getShell().isEmpty()) {
            return false;
        }
        if (model.getEntry().getStore() instanceof VmStore v && v.supportsSftp()) {
            if (!(model.getBrowserModel() instanceof BrowserFullSessionModel)) {
                return false;
            }

            // An empty selection, several entries, or a single entry that is not a directory all
            // hide this menu entry.
            if (entries.size() != 1
                    || !entries.stream().allMatch(entry -> entry.getRawFileEntry().getKind() == FileKind.DIRECTORY)) {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean acceptsEmptySelection() {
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
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return AppI18n.observable("openSftp");
    }
}
