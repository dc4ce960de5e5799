// Stand-in for the host application's BrowserStoreSessionTab: a tab of the file browser that belongs to one saved entry.
package io.miraria.app.browser;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Getter;

@Getter
public abstract class BrowserStoreSessionTab<T extends DataStore> {

    protected final BrowserAbstractSessionModel<?> browserModel;
    protected final DataStoreEntryRef<? extends T> entry;

    protected BrowserStoreSessionTab(BrowserAbstractSessionModel<?> browserModel, DataStoreEntryRef<? extends T> entry) {
        this.browserModel = browserModel;
        this.entry = entry;
    }

    /** The tab's content. */
    public abstract Comp<?> comp();

    /** False while closing would lose something, such as a running transfer. */
    public abstract boolean canImmediatelyClose();

    /** Connects; called once the tab is opened. */
    public abstract void init() throws Exception;

    public abstract void close();
}
