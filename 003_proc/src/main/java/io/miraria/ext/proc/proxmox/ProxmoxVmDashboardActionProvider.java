/*
 * Opens the web dashboard for one VM through a local tunnel. The action goes from the VM to its
 * install store, takes that store's first fixed service, starts that service's session if needed
 * and reads the tunnel's local port. It then builds a localhost URL with the VM id in its fragment
 * and opens it. Missing services or entries end the action without error.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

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

public final class ProxmoxVmDashboardActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> store) {
        return AppI18n.observable("viewInDashboard");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2e-eye-outline");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public boolean requiresValidStore() {
        // The action is offered even when the VM store is not valid, since it only needs the
        // install's fixed services and the VM id.
        return false;
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("openProxmoxVmDashboard")
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        public void executeImpl() {
            var vm = (ProxmoxVmStore) ref.getStore();
            var services = ((ProxmoxStore) vm.getInstall().getStore())
                    .createFixedServices();
            // With no fixed services there is nothing to tunnel to, so the action ends quietly.
            if (services.isEmpty()) {
                return;
            }

            // Only the first fixed service is used. The entry must already exist in storage, which
            // onChildrenRefresh of the host provider is what adds.
            var entry = DataStorage.get().getStoreEntryIfPresent(services.getFirst().getStore(), false);
            if (entry.isEmpty()) {
                return;
            }

            var dashboardStore = (FixedServiceStore) entry.get().getStore().asNeeded();
            // The session has to be running before getSession is read; otherwise there is no local
            // port to connect to.
            dashboardStore.startSessionIfNeeded();
            var forward = (NetworkTunnelSession) dashboardStore.getSession();
            var url = "https://localhost:" + forward.getLocalPort() + "/#v1:0:=qemu%2F" + vm.getVmid() + ":4:::::::";
            Hyperlinks.open(url);
        }

        @Override
        protected void checkLicense() {
            // Licensing is checked against the install store the VM belongs to, not the VM itself.
            var store = (ProxmoxVmStore) ref.getStore();
            ((ProxmoxStore) store.getInstall().getStore()).checkLicenseOrThrow();
        }
    }
}
