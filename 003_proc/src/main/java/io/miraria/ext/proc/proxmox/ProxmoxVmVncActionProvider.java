/*
 * Adds an open-VNC action to Proxmox VM entries. Running it reads the VM's VNC display from the
 * hypervisor host. When no display is set, it picks a number unused by the install's other VMs,
 * asks the user, writes the setting and restarts the VM. It then registers a VNC tunnel store
 * aimed at port 5900 plus the display. The display number is kept in the VM state so that later
 * runs, and the other VMs of the same install, can see which numbers are taken.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Hyperlinks;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.vnc.VncTunnelStore;

import java.util.HashMap;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ProxmoxVmVncActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    /**
     * The action is offered even for stores that fail validation.
     */
    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> store) {
        return ProxmoxVmVncAction.builder().ref(store).build();
    }

    @Override
    public String getId() {
        return "setupProxmoxVmVnc";
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> store) {
        return AppI18n.observable("openVnc");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2m-monitor");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Jacksonized
    @SuperBuilder
    public static class ProxmoxVmVncAction extends StoreAction<ProxmoxVmStore> {

        /**
         * Counts as a mutation, because executeImpl may change the VM's configuration and restart
         * it.
         */
        @Override
        public boolean isMutation() {
            return true;
        }

        @Override
        public boolean forceConfirmation() {
            return true;
        }

        /**
         * Checks the license of the install that owns the VM.
         */
        @Override
        protected void checkLicense() {
            ref.getStore().getInstall().getStore().checkLicenseOrThrow();
        }

        @Override
        public void executeImpl() throws Exception {
            var vm = ref.getStore();
            var install = vm.getInstall().getStore();
            install.checkLicenseOrThrow();

            // Only hosts that can tunnel network traffic are used; for any other host the action
            // does nothing.
            var host = vm.getHypervisorHost();
            if (!(host.getStore() instanceof NetworkTunnelStore)) {
                return;
            }

            var sc = ((ShellStore) vm.getHypervisorHost().getStore()).getOrStartSession();
            var vnc = ProxmoxCommands.getVncDisplay(sc, vm.getVmid());
            // The display read from the host is stored even when it is absent, which clears any
            // old number.
            Integer display = vnc.isPresent() ? vnc.getAsInt() : null;

            vm.setState(vm.getState().toBuilder()
                    .vncDisplay(display)
                    .build());
            if (display == null) {
                // Collects the display numbers recorded in the state of each Proxmox VM that is a
                // child of the same install.
                var children = DataStorage.get().getStoreChildren(vm.getInstall().get());
                var take = new HashMap<ProxmoxVmStore, Integer>();
                children.forEach(entry -> {
                    var childStore = entry.getStore();
                    if (!(childStore instanceof ProxmoxVmStore pvms)) {
                        return;
                    }
                    var s = pvms.getState();
                    if (s.getVncDisplay() == null) {
                        return;
                    }

                    take.put(pvms, s.getVncDisplay());
                });

                // Pick the highest display number not used by another VM of this install
                var freeDisplayId = 0;
                // Candidates run from 99 down to 1. For example, with 99 and 98 taken the VM gets
                // 97, while 0 means all 99 numbers are taken and the action stops.
                for (int i = 99; i > 0; i--) {
                    if (!take.containsValue(i)) {
                        freeDisplayId = i;
                        break;
                    }
                }

                if (freeDisplayId == 0) {
                    return;
                }

                // Cancelling the dialog returns before anything on the host changes.
                if (!confirm()) {
                    return;
                }

                // Asked on the host, as the stored flag may be stale; a paused VM is up too.
                var running = !"stopped".equals(ProxmoxCommands.getVmStatus(sc, vm.getVmid()));
                var id = freeDisplayId;
                // The chosen display is written on the host and into the state before the stop, so
                // the next start uses it.
                ProxmoxCommands.setVncDisplay(sc, vm.getVmid(), id);
                display = id;
                vm.setState(vm.getState().toBuilder().vncDisplay(id).build());
                // The new display setting only takes effect after the VM is stopped, so it is
                // stopped and started again only if it was up (running or paused) before.
                vm.stop();
                if (running) {
                    vm.start();
                }
            }

            var conn = VncTunnelStore.builder();
            conn.tunnelHost(host.asNeeded());
            conn.system(ref.asNeeded());
            // VNC listens on 5900 plus the display, so display 3 gives port 5903.
            conn.port(5900 + display);
            conn.identity(IdentityValue.none());
            var c = conn.build();
            // Registers the tunnel under the name VNC unless it is already present.
            DataStorage.get().addStoreIfNotPresent("VNC", c);
        }

        /**
         * Returns true only when the user presses OK; the docs button opens the Proxmox guide on
         * VNC client access.
         */
        private boolean confirm() {
            var r = new SimpleBooleanProperty();
            var modal = ModalOverlay.of("proxmoxVncConfirmTitle", AppDialog.dialogTextKey("proxmoxVncConfirmContent"));
            modal.addButton(new ModalButton("docs", () -> {
                Hyperlinks.open("https://pve.proxmox.com/wiki/VNC_Client_Access");
            }, false, false));
            modal.addButton(ModalButton.ok(() -> {
                r.set(true);
            }));
            modal.showAndWait();
            return r.get();
        }

        public abstract static class ProxmoxVmVncActionBuilder<
                        C extends ProxmoxVmVncAction, B extends ProxmoxVmVncActionBuilder<C, B>>
                extends StoreAction.StoreActionBuilder<ProxmoxVmStore, C, B> {}
    }
}
