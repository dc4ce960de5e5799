// Stand-in for the host application's BrowserMenuLeafProvider: a context menu entry of the file browser that runs on the selected rows.
package io.miraria.app.browser.menu;

import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;

import java.util.List;

public interface BrowserMenuLeafProvider extends BrowserMenuItemProvider {

    void execute(BrowserFileSystemTabModel model, List<BrowserEntry> rows) throws Exception;
}
