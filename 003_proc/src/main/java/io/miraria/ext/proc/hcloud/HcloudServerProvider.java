/*
 * Adapts the shared cloud SSH host provider to hcloud servers. It gates access on the "hcloud"
 * license feature and offers no connection options of its own. A server's state string decides its
 * status colour. Non-running servers are hidden unless their parent context's state asks to show
 * them.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;

import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.cloud.CloudSshHostProvider;

import java.util.List;

public class HcloudServerProvider extends CloudSshHostProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HCLOUD;
    }

    @Override
    public String getId() {
        return "hcloudServer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HcloudServerStore.class);
    }

    @Override
    protected OptionsBuilder connectionOptions(DataStore store) {
        return new OptionsBuilder();
    }

    @Override
    protected SystemStateComp.State mapState(String state) {
        // Only the exact string "running" maps to SUCCESS. Any other value, such as "off" or
        // "starting", shows as FAILURE.
        return state.equals("running") ? SystemStateComp.State.SUCCESS : SystemStateComp.State.FAILURE;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper wrapper) {
        var s = wrapper.getEntry().getStore().<HcloudServerStore>asNeeded();
        // The cast relies on the store's state being a CloudHostSshStoreState, which is the state
        // type HcloudServerStore declares.
        var state = (CloudHostSshStoreState) s.getState();
        // A null running flag counts as not running. Such entries appear only when the parent
        // context's state has isShowNonRunning set, while running entries are always shown.
        if (!Boolean.TRUE.equals(state.getRunning())) {
            var show = s.getParent().getStore().getState().isShowNonRunning();
            return show;
        }
        return true;
    }

    @Override
    protected LicensedFeature getLicensedFeature() {
        return LicenseProvider.get().getFeature("hcloud");
    }
}
