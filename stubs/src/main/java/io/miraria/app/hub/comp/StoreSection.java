// Stand-in for the host application's StoreSection: one entry's section of the connection list.
package io.miraria.app.hub.comp;

import lombok.Getter;

@Getter
public class StoreSection {

    private final StoreEntryWrapper wrapper;

    public StoreSection(StoreEntryWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
