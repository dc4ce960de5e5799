// Stand-in for the host application's BrowserAbstractSessionModel: a browser window's list of open tabs.
package io.miraria.app.browser;

import io.miraria.app.util.ThreadHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

@Getter
public abstract class BrowserAbstractSessionModel<T extends BrowserStoreSessionTab<?>> {

    protected final List<T> sessionEntries = new CopyOnWriteArrayList<>();

    public List<T> getSessionEntriesSnapshot() {
        return List.copyOf(sessionEntries);
    }

    /** Closes the tab and removes it. */
    public void closeSync(BrowserStoreSessionTab<?> tab) {
        tab.close();
        sessionEntries.remove(tab);
    }

    public void closeAsync(BrowserStoreSessionTab<?> tab) {
        ThreadHelper.runAsync(() -> closeSync(tab));
    }
}
