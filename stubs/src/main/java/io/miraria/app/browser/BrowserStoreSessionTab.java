// Stand-in for the host application's BrowserStoreSessionTab: a tab of the file browser that belongs to one saved entry.
package io.miraria.app.browser;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Getter;

@Getter
public abstract class BrowserStoreSessionTab<T extends DataStore> {

    protected final BrowserFullSessionModel browserModel;
    protected final DataStoreEntryRef<? extends T> entry;

    protected BrowserStoreSessionTab(BrowserFullSessionModel browserModel, DataStoreEntryRef<? extends T> entry) {
        this.browserModel = browserModel;
        this.entry = entry;
    }
}
