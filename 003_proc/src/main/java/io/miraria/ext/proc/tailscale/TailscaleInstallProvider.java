/*
 * Describes the Tailscale install entry to the UI as a group of child entries with a fixed success
 * state. Its information string is the Tailscale version held in the entry's persistent state,
 * which TailscaleInstallStore.listChildren fills in. getStoreClasses ties this provider to
 * TailscaleInstallStore.
 */
package io.miraria.ext.proc.tailscale;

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

public class TailscaleInstallProvider implements DataStoreProvider {
    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TAILSCALE;
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // No check runs here: the state is fixed at SUCCESS, so the indicator never changes.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The mapping is re-evaluated whenever the persistent state changes. The cast assumes that
        // state is a TailscaleInstallStore.State, and a null version is passed through unchanged.
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), o -> {
            var value = (TailscaleInstallStore.State) o;
            return value.getTailscaleVersion();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:tailscale_icon.svg";
    }

    @Override
    public String getId() {
        return "tailscaleInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TailscaleInstallStore.class);
    }
}
