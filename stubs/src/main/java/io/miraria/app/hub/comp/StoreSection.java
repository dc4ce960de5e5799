// Stand-in for the host application's StoreSection: one entry's section of the connection list.
package io.miraria.app.hub.comp;

import lombok.Getter;

@Getter
public class StoreSection {

    private final StoreEntryWrapper wrapper;

    public StoreSection(StoreEntryWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /** The entries listed below this one. */
    public ChildList getAllChildren() {
        var storage = io.miraria.app.storage.DataStorage.get();
        var children = storage != null ? storage.getStoreChildren(wrapper.getEntry()) : java.util.List.<io.miraria.app.storage.DataStoreEntry>of();
        var list = javafx.collections.FXCollections.<StoreSection>observableArrayList();
        children.forEach(c -> list.add(new StoreSection(new StoreEntryWrapper(c))));
        return new ChildList(list);
    }

    /** The children the list shows; no filter is applied here, so all of them. */
    public ChildList getShownChildren() {
        return getAllChildren();
    }

    /** A list of child sections. */
    @lombok.Value
    public static class ChildList {
        javafx.collections.ObservableList<StoreSection> list;
    }
}
