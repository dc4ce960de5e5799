// Stand-in for the host application's BrowserMenuBranchProvider: a submenu of the file browser's context menu.
package io.miraria.app.browser.menu;

import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;

import java.util.List;

public interface BrowserMenuBranchProvider extends BrowserMenuItemProvider {

    List<? extends BrowserMenuItemProvider> getBranchingActions(BrowserFileSystemTabModel model, List<BrowserEntry> entries);
}
