// Stand-in for the host application's RefreshChildrenHubLeafProvider: lists a parent entry's children again.
package io.miraria.app.hub.action.impl;

import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.storage.DataStorage;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class RefreshChildrenHubLeafProvider {

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<FixedHierarchyStore> {

        @Override
        public void executeImpl() throws Exception {
            DataStorage.get().refreshChildrenOrThrow(ref.get());
        }
    }
}
