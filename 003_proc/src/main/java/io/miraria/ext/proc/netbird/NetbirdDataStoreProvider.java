/*
 * Registers the netbird install store type. It names NetbirdInstallStore as its only store class,
 * files it under the group category, and supplies its icon, help link and id. The information line
 * maps the entry's persistent state to the version string that NetbirdInstallStore records when it
 * lists its children.
 */
package io.miraria.ext.proc.netbird;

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

public final class NetbirdDataStoreProvider implements DataStoreProvider {
    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETBIRD;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NetbirdInstallStore.class);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Always success, whether or not the CLI is installed or reachable.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Shows whatever version the last listChildren call stored, e.g. 'netbird v0.1'.
        return BindingsHelper.map(section.getWrapper().getPersistentState(), o -> ((NetbirdInstallStore.NetbirdInstallStoreState)o).getNetbirdVersion());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:netbird_icon.svg";
    }

    @Override
    public String getId() {
        return "netbirdInstall";
    }
}
