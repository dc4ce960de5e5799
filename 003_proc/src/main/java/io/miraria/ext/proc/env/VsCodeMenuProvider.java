/*
 * Builds an "open in VS Code" submenu in the file browser with one entry for each editor constant
 * of SshProviders. getBranchingActions pairs each constant with a function that builds that
 * editor's action from a store reference and a path. createLeafProvider wraps each pair in a menu
 * leaf whose visibility, label and execution all come from that pair. A leaf opens the first
 * selected item, or the current directory when nothing is selected.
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
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.ssh.SshAntigravityActionProvider;
import io.miraria.ext.proc.ssh.SshCursorActionProvider;
import io.miraria.ext.proc.ssh.SshKiroActionProvider;
import io.miraria.ext.proc.ssh.SshProviders;
import io.miraria.ext.proc.ssh.SshTraeActionProvider;
import io.miraria.ext.proc.ssh.SshVsCodiumActionProvider;
import io.miraria.ext.proc.ssh.SshWindsurfActionProvider;
import io.miraria.ext.proc.ssh.VsCodeAction;

import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.value.ObservableValue;

public final class VsCodeMenuProvider implements BrowserMenuBranchProvider {

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2m-microsoft-visual-studio-code");
    }

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
        return AppI18n.observable("openInVsCode");
    }

    /**
     * The submenu can appear with nothing selected; its leaves then fall back to the tab's current
     * path.
     */
    @Override
    public boolean acceptsEmptySelection() {
        return true;
    }

    @Override
    public List<? extends BrowserMenuItemProvider> getBranchingActions(
            BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // The list is built anew on each call, and its order is the submenu order. Each leaf
        // decides its own visibility through isApplicable, so an editor the store does not support
        // stays hidden.
        return List.of(
                createLeafProvider(
                        SshProviders.VS_CODE,
                        (store, path) -> VsCodeAction.Action.builder()
                                .ref(store)
                                .file(path)
                                .build()),
                createLeafProvider(
                        SshProviders.VS_CODIUM,
                        (store, path) -> SshVsCodiumActionProvider.Action.builder()
                                .ref(store)
                                .file(path)
                                .build()),
                createLeafProvider(
                        SshProviders.CURSOR,
                        (store, path) -> SshCursorActionProvider.Action.builder()
                                .ref(store)
                                .file(path)
                                .build()),
                createLeafProvider(
                        SshProviders.WINDSURF,
                        (store, path) -> SshWindsurfActionProvider.Action.builder()
                                .ref(store)
                                .file(path)
                                .build()),
                createLeafProvider(
                        SshProviders.KIRO,
                        (store, path) -> SshKiroActionProvider.Action.builder()
                                .ref(store)
                                .file(path)
                                .build()),
                createLeafProvider(
                        SshProviders.TRAE,
                        (store, path) -> SshTraeActionProvider.Action.builder()
                                .ref(store)
                                .file(path)
                                .build()),
                createLeafProvider(
                        SshProviders.VS_CODIUM,
                        (store, path) -> SshVsCodiumActionProvider.Action.builder()
                                .ref(store)
                                .file(path)
                                .build()),
                createLeafProvider(
                        SshProviders.ANTIGRAVITY,
                        (store, path) -> SshAntigravityActionProvider.Action.builder()
                                .ref(store)
                                .file(path)
                                .build()));
    }

    /**
     * The returned anonymous leaf captures the provider constant and the action function, so the
     * leaf's label, visibility and action all follow from that one pair.
     */
    private BrowserMenuLeafProvider createLeafProvider(
            SshProviders sshProvider, BiFunction<DataStoreEntryRef, FilePath, AbstractAction> function) {
        return new BrowserMenuLeafProvider() {
            @Override
            public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
                // Example: with no rows this is the current directory; with three rows it is the
                // first row's path, and the other two are ignored.
                FilePath targetPath = rows.isEmpty()
                        ? model.getCurrentPath().get()
                        : rows.getFirst().getRawFileEntry().getPath();
                // The tab's entry reference is passed to the function together with the chosen
                // path, and the resulting action is started with executeAsync.
                function.apply(model.getEntry().asNeeded(), targetPath).executeAsync();
            }

            @Override
            public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
                // Only the tab's store is checked, not the selection, so the same leaves appear
                // for files, directories and an empty selection.
                return sshProvider.isApplicable(model.getEntry().getStore());
            }

            @Override
            public ObservableValue<String> getName(
                    BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                // The label comes from the provider constant's name key, so each leaf's text
                // matches its editor.
                return AppI18n.observable(sshProvider.getNameKey());
            }

            // This matches the branch's own setting, so the leaves can still be used when nothing
            // is selected.
            @Override
            public boolean acceptsEmptySelection() {
                return true;
            }
        };
    }
}
