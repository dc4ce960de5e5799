// Stand-in for the host application's BrowserMenuCategory: the section of the file browser's context menu an entry is shown in.
package io.miraria.app.browser.menu;

public enum BrowserMenuCategory {
    OPEN
}
