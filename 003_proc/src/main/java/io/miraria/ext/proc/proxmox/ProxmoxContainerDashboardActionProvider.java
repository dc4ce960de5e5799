/*
 * Offers a menu leaf that opens a container's web view in the browser. createAction wraps the
 * entry reference in an Action. executeImpl follows the container to its Proxmox install, takes
 * the first fixed service the install creates and looks up that service's stored entry. It then
 * starts the service's session if needed and opens a localhost URL built from the session's local
 * port and the container's vmid. If the install yields no service, or the service has no stored
 * entry, the action ends without feedback.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Hyperlinks;
import io.miraria.ext.base.service.FixedServiceStore;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class ProxmoxContainerDashboardActionProvider implements HubLeafProvider<ProxmoxContainerStore> {

    @Override
    public Class<ProxmoxContainerStore> getApplicableClass() {
        return ProxmoxContainerStore.class;
    }

    @Override
    public boolean requiresValidStore() {
        // The entry need not be valid for this leaf, since the action reads only the install and
        // the vmid.
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return AppI18n.observable("viewInDashboard");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2e-eye-outline");
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxContainerStore> ref) {
        return Action.builder()
                .ref(ref)
                .build();
    }

    @Override
    public String getId() {
        return "openProxmoxContainerDashboard";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxContainerStore> {

        @Override
        public void executeImpl() {
            var store = ref.getStore();
            var install = store.getInstall().getStore();
            // Only the first fixed service is used, and an empty list ends the action here.
            var service = install.createFixedServices();
            if (service.isEmpty()) {
                return;
            }
            // Maps the service store back to its registered entry; a service that is not in
            // storage ends the action.
            var entry = DataStorage.get().getStoreEntryIfPresent(service.getFirst().getStore(), false);
            if (entry.isEmpty()) {
                return;
            }
            var fs = (FixedServiceStore) entry.get().getStore().asNeeded();
            // The session has to be running before its local port can be read below.
            fs.startSessionIfNeeded();
            // The dashboard is reached through the service's local tunnel port
            int localPort = ((NetworkTunnelSession) fs.getSession()).getLocalPort();
            var url = "https://localhost:" + localPort + "/#v1:0:=lxc%2F" + store.getVmid() + ":4:::::::";
            Hyperlinks.open(url);
        }
    }
}
