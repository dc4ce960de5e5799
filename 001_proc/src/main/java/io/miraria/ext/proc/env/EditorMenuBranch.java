/*
 * Supplies a browser context-menu branch in the OPEN category whose children each open a path with
 * one editor action. getBranchingActions builds eight leaves through createEditorLeaf. Each leaf
 * pairs an SshCursorHandlers constant, which decides whether the leaf applies and which name key
 * it shows, with a lambda that builds the matching action from the tab's entry and a file path.
 * Both the branch and its leaves accept an empty selection, and then the tab's current directory
 * is used.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuBranchProvider;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuItemProvider;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ConnectionFileSystem;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.ssh.SshCursorActionProvider;
import io.miraria.ext.proc.ssh.SshCursorHandlers;
import io.miraria.ext.proc.ssh.SshEighthEditorActionProvider;
import io.miraria.ext.proc.ssh.SshFifthEditorActionProvider;
import io.miraria.ext.proc.ssh.SshFirstEditorActionProvider;
import io.miraria.ext.proc.ssh.SshFourthEditorActionProvider;
import io.miraria.ext.proc.ssh.SshSecondEditorActionProvider;
import io.miraria.ext.proc.ssh.SshSeventhEditorActionProvider;
import io.miraria.ext.proc.ssh.SshSixthEditorActionProvider;

import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.value.ObservableValue;

public class EditorMenuBranch implements BrowserMenuBranchProvider {

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2m-microsoft-visual-studio-code");
    }

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return AppI18n.observable("openInVsCode");
    }

    @Override
    public List<? extends BrowserMenuItemProvider> getBranchingActions(
            BrowserFileSystemTabModel model, List<BrowserEntry> selectedEntries) {
        // Leaves are returned in this fixed order, and each is filtered on its own by
        // isApplicable, so one store may see only some of them. Adding an editor needs both a
        // handler constant and a builder lambda here.
        return List.of(
                createEditorLeaf(SshCursorHandlers.FIRST_EDITOR, (ref, fp) -> {
                    return SshFirstEditorActionProvider.OpenFirstEditorAction.builder()
                            .ref(ref)
                            .file(fp)
                            .build();
                }),
                createEditorLeaf(SshCursorHandlers.SECOND_EDITOR, (ref, fp) -> {
                    return SshSecondEditorActionProvider.OpenSecondEditorAction.builder()
                            .ref(ref)
                            .file(fp)
                            .build();
                }),
                createEditorLeaf(SshCursorHandlers.CURSOR, (ref, fp) -> {
                    return SshCursorActionProvider.OpenCursorAction.builder()
                            .ref(ref)
                            .file(fp)
                            .build();
                }),
                createEditorLeaf(SshCursorHandlers.FOURTH_EDITOR, (ref, fp) -> {
                    return SshFourthEditorActionProvider.OpenFourthEditorAction.builder()
                            .ref(ref)
                            .file(fp)
                            .build();
                }),
                createEditorLeaf(SshCursorHandlers.FIFTH_EDITOR, (ref, fp) -> {
                    return SshFifthEditorActionProvider.OpenFifthEditorAction.builder()
                            .ref(ref)
                            .file(fp)
                            .build();
                }),
                createEditorLeaf(SshCursorHandlers.SIXTH_EDITOR, (ref, fp) -> {
                    return SshSixthEditorActionProvider.OpenSixthEditorAction.builder()
                            .ref(ref)
                            .file(fp)
                            .build();
                }),
                createEditorLeaf(SshCursorHandlers.SEVENTH_EDITOR, (ref, fp) -> {
                    return SshSeventhEditorActionProvider.OpenSeventhEditorAction.builder()
                            .ref(ref)
                            .file(fp)
                            .build();
                }),
                createEditorLeaf(SshCursorHandlers.EIGHTH_EDITOR, (ref, fp) -> {
                    return SshEighthEditorActionProvider.OpenEighthEditorAction.builder()
                            .ref(ref)
                            .file(fp)
                            .build();
                }));
    }

    /**
     * The handler is consulted for applicability and labelling, while the function is called only
     * when the leaf runs.
     */
    private BrowserMenuLeafProvider createEditorLeaf(
            SshCursorHandlers handler, BiFunction<DataStoreEntryRef, FilePath, AbstractAction> function) {
        return new BrowserMenuLeafProvider() {
            @Override
            public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                // With no selection the directory shown in the tab is opened; otherwise only the
                // first selected entry is used, so selecting three files opens just the first.
                var fp = entries.isEmpty()
                        ? model.getCurrentPath().get()
                        : entries.getFirst().getRawFileEntry().getPath();
                // asNeeded converts the tab's entry to the ref type the factory expects, and
                // executeAsync hands the work off rather than running it here in the menu call.
                function.apply(model.getEntry().asNeeded(), fp).executeAsync();
            }

            @Override
            public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                // Both conditions must hold: the file system, seen under its wrapper, must be a
                // ConnectionFileSystem, and the handler must support the tab's store. A tab
                // failing either hides this leaf.
                return model.getFileSystem().getWrappedFileSystem() instanceof ConnectionFileSystem
                        && handler.isSupported(model.getEntry().getStore());
            }

            @Override
            public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                return AppI18n.observable(handler.getNameKey());
            }

            @Override
            public boolean acceptsEmptySelection() {
                return true;
            }
        };
    }

    @Override
    public boolean acceptsEmptySelection() {
        return true;
    }
}
