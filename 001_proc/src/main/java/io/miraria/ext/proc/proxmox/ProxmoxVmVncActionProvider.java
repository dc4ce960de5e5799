/*
 * Offers an "open VNC" action on Proxmox VMs that finds or assigns the VM's VNC display on the
 * hypervisor host and registers a VNC store tunneled through that host. When no display is set, it
 * picks the highest number from 99 down to 1 that no sibling VM of the same install has recorded,
 * asks the user to confirm, writes the display, then stops the VM and starts it again only if it
 * was running. The VNC store connects to port 5900 plus the display number.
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
import io.miraria.ext.proc.vnc.VncStore;

import java.util.HashMap;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ProxmoxVmVncActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public String getId() {
        return "setupProxmoxVmVnc";
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2m-monitor");
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> store) {
        return AppI18n.observable("openVnc");
    }

    /**
     * The action stays available even when the store is not valid.
     */
    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        public boolean isMutation() {
            return true;
        }

        @Override
        public boolean forceConfirmation() {
            return true;
        }

        @Override
        protected void checkLicense() {
            ref.getStore().getInstall().getStore().checkLicenseRequirement();
        }

        @Override
        public void executeImpl() {
            var store = ref.getStore();
            store.getInstall().getStore().checkLicenseOrThrow();

            var hypervisorHost = store.getHypervisorHost();
            // Without a `NetworkTunnelStore` as hypervisor host there is nothing to tunnel the VNC
            // port through, so the action does nothing.
            if (!(hypervisorHost.getStore() instanceof NetworkTunnelStore)) {
                return;
            }

            var sc = ((ShellStore) store.getHypervisorHost().getStore()).getOrStartSession();
            var display = ProxmoxCommands.findVncDisplay(sc, store.getVmid());
            // The display found on the host, or null, is written into the state before any new
            // display is chosen.
            Integer reqDisplay = display.isPresent() ? display.getAsInt() : null;
            store.setState(store.getState().toBuilder()
                    .vncDisplay(reqDisplay)
                    .build());

            if (reqDisplay == null) {
                var availableDisplay = 0;
                var children = DataStorage.get().getStoreChildren(store.getInstall().get());
                var usedDisplays = new HashMap<ProxmoxVmStore, Integer>();
                // Only sibling VMs with a recorded display count as using one; VMs whose display
                // was never read are not considered.
                children.forEach(dataStoreEntry -> {
                    var q = dataStoreEntry.getStore();
                    if (q instanceof ProxmoxVmStore i
                            && i.getState().getVncDisplay() != null) {
                        usedDisplays.put(i, i.getState().getVncDisplay());
                    }
                });
                // Take the highest display number not used by another VM of this install
                for (int i = 99; i > 0; i--) {
                    if (!usedDisplays.containsValue(i)) {
                        availableDisplay = i;
                        break;
                    }
                }

                // A result of 0 means every display from 1 to 99 is in use, so nothing is
                // assigned.
                if (availableDisplay == 0) {
                    return;
                }

                if (!confirm()) {
                    return;
                }

                // The running flag is read before `stop`, because `stop` refreshes the state to
                // not running.
                var run = Boolean.TRUE.equals(store.getState().getRunning());
                ProxmoxCommands.setVncDisplay(sc, store.getVmid(), availableDisplay);
                reqDisplay = availableDisplay;
                store.stop();
                if (run) {
                    store.start();
                }
            }

            // The port is 5900 plus the display, so display 99 gives port 5999 and display 3 gives
            // 5903.
            var vncHost = VncStore.builder()
                    .tunnelHost(hypervisorHost.asNeeded())
                    .system(ref.asNeeded())
                    .port(5900 + reqDisplay)
                    .identity(IdentityValue.none())
                    .build();
            DataStorage.get().addStoreIfNotPresent("VNC", vncHost);
        }

        /**
         * Blocks until the modal closes; only the OK button sets the flag, so closing it any other
         * way returns false.
         */
        private boolean confirm() {
            var confirmed = new SimpleBooleanProperty();
            var o = ModalOverlay.of(
                    "proxmoxVncConfirmTitle",
                    AppDialog.dialogTextKey("proxmoxVncConfirmContent"));
            o.addButton(
                    new ModalButton("docs", () -> Hyperlinks.open("https://pve.proxmox.com/wiki/VNC_Client_Access"), false, false));
            o.addButton(ModalButton.ok(() -> {
                confirmed.set(true);
            }));
            o.showAndWait();
            return confirmed.get();
        }
    }
}
