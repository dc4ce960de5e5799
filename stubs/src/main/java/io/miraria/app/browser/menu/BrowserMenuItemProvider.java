// Stand-in for the host application's BrowserMenuItemProvider: one entry of the file browser's context menu (registered as an action).
package io.miraria.app.browser.menu;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.platform.LabelGraphic;

import javafx.beans.value.ObservableValue;
import javafx.scene.input.KeyCombination;

import java.util.List;

public interface BrowserMenuItemProvider extends ActionProvider {

    default LabelGraphic getIcon() {
        return null;
    }

    /** The menu section; none for an entry of a submenu. */
    default BrowserMenuCategory getCategory() {
        return null;
    }

    default KeyCombination getShortcut() {
        return null;
    }

    ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> rows);

    /** Whether the entry is offered with no row selected. */
    default boolean acceptsEmptySelection() {
        return false;
    }

    default boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
        return true;
    }

    /** Whether the offered entry can be chosen; an inactive one is shown greyed out. */
    default boolean isActive(BrowserFileSystemTabModel model, List<BrowserEntry> rows) {
        return true;
    }
}
