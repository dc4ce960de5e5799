/*
 * Contributes an Open branch to the file browser menu that groups seven leaf entries, one for each
 * OpenActionKind listed. Each leaf pairs its kind with a function that builds the action from the
 * tab's connection entry and a path. The leaf decides whether it applies and which path it
 * targets, and this class only fixes the list. The branch is offered even when nothing is
 * selected.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuBranchProvider;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuItemProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LabelGraphic;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.ssh.OpenActionKind;
import io.miraria.ext.proc.ssh.OpenCursorActionProvider;
import io.miraria.ext.proc.ssh.OpenKiroActionProvider;
import io.miraria.ext.proc.ssh.OpenTraeActionProvider;
import io.miraria.ext.proc.ssh.SshBranchStore;
import io.miraria.ext.proc.ssh.SshEditorStore;
import io.miraria.ext.proc.ssh.SshFileStore;
import io.miraria.ext.proc.ssh.SshLeafStore;

import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.value.ObservableValue;

public final class OpenMenuBranchProvider implements BrowserMenuBranchProvider {
    /**
     * The icon and the name do not depend on the tab or on the selection.
     */
    public LabelGraphic getIcon(BrowserFileSystemTabModel fileSystem, List<BrowserEntry> selected) {
        return new LabelGraphic.IconGraphic("mdi2m-microsoft-visual-studio-code");
    }

    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    public ObservableValue<String> getName(BrowserFileSystemTabModel fileSystem, List<BrowserEntry> selected) {
        return AppI18n.observable("openInVsCode");
    }

    /**
     * True, so the branch shows with an empty selection, matching the leaves, which then fall back
     * to the current directory.
     */
    public boolean acceptsEmptySelection() {
        return true;
    }

    public List<? extends BrowserMenuItemProvider> getBranchingActions(BrowserFileSystemTabModel fileSystem, List<BrowserEntry> selected) {
            // A fresh list of leaves is built on every call, in the order shown. Each lambda feeds
            // the entry reference and the file path into the matching action builder.
            return List.of(
                    createLeaf(OpenActionKind.EDITOR, (entry,fp)-> SshEditorStore.Action.builder().ref(entry).file(fp).build()),
                    createLeaf(OpenActionKind.BRANCH, (entry,fp)-> SshBranchStore.Action.builder().ref(entry).file(fp).build()),
                    createLeaf(OpenActionKind.CURSOR, (entry,fp)-> OpenCursorActionProvider.OpenCursorAction.builder().ref(entry).file(fp).build()),
                    createLeaf(OpenActionKind.FILE, (entry,fp)-> SshFileStore.Action.builder().ref(entry).file(fp).build()),
                    createLeaf(OpenActionKind.KIRO, (entry,fp)-> OpenKiroActionProvider.OpenKiroAction.builder().ref(entry).file(fp).build()),
                    createLeaf(OpenActionKind.TRAE, (entry,fp)-> OpenTraeActionProvider.OpenTraeAction.builder().ref(entry).file(fp).build()),
                    createLeaf(OpenActionKind.LEAF, (entry,fp)-> SshLeafStore.Action.builder().ref(entry).file(fp).build())
            );
    }

    /**
     * A thin wrapper, so each list element reads as a kind plus its builder.
     */
    private OpenMenuLeafProvider createLeaf(OpenActionKind kind, BiFunction<DataStoreEntryRef<ShellStore>, FilePath, AbstractAction> setupAction) {
        return new OpenMenuLeafProvider(setupAction, kind);
    }
}
