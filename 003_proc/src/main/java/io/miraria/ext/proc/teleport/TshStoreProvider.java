/*
 * Registers TshInstallStore under the id "tsh" with the Teleport icon, its documentation link and
 * the group usage category. The status indicator is fixed, and the information text is the version
 * that listChildren recorded in the store's persistent state.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class TshStoreProvider implements DataStoreProvider {
    @Override
    public String getId() {
        return "tsh";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:teleport_icon.png";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TELEPORT;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TshInstallStore.class);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Always shows SUCCESS, independent of the store's state or whether `tsh` is installed.
        return new SystemStateComp(new SimpleObjectProperty<>(
                SystemStateComp.State.SUCCESS)
        );
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return BindingsHelper.map(section.getWrapper().getPersistentState(), object -> {
            // The cast relies on the section wrapping a TshInstallStore, which is the only store
            // class this provider lists.
            var state = (TshInstallStore.State) object;
            return state.getTshVersion();
        });
    }
}
