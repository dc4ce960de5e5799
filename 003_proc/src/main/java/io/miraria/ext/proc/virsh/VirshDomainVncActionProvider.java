/*
 * Offers a hub action on a libvirt domain that creates a VNC tunnel entry for the domain's
 * graphical console. The action asks the hypervisor for the domain's VNC display and turns the
 * display number into a TCP port. It then stores a VncTunnelStore tunnelled through the hypervisor
 * host, and the whole action is gated by the libvirt license.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.vnc.VncTunnelStore;

import java.util.regex.Pattern;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class VirshDomainVncActionProvider implements HubLeafProvider<VirshDomainStore> {
    @Override
    public AbstractAction createAction(DataStoreEntryRef<VirshDomainStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshDomainStore> store) {
        return AppI18n.observable("addVnc");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VirshDomainStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2m-monitor");
    }

    @Override
    public Class<VirshDomainStore> getApplicableClass() {
        return VirshDomainStore.class;
    }

    @Override
    public String getId() {
        return "setupVirshDomainVnc";
    }

    /**
     * Serializable action bound to one domain entry. It does nothing when the host cannot tunnel
     * or the display output does not parse.
     */
    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<VirshDomainStore> {

        @Override
        public void executeImpl() {
            var vm = ref.getStore();
            var host = vm.getHypervisorHost();
            // Only hosts that are network tunnel stores can carry the VNC connection, so other
            // hosts end the action silently.
            if (!(host.getStore() instanceof NetworkTunnelStore)) {
                return;
            }

            var command = ((VirshHypervisorStore) vm.getHypervisor().getStore()).commandView();
            var s = command.getVncDisplay(vm.getName());
            var pattern = Pattern.compile(".*:(\\d+)");
            var m = pattern.matcher(s);
            if (!m.matches()) {
                return;
            }

            var port = Integer.parseInt(m.group(1));
            var vnc = VncTunnelStore.builder()
                    .tunnelHost(host.asNeeded())
                    .system(ref.asNeeded())
                    // 5900 + 0:/port
                    .port(port + 5900)
                    .identity(IdentityValue.none())
                    .build();
            DataStorage.get().addStoreIfNotPresent("VNC", vnc);
        }

        @Override
        public LicensedFeature getLicensedFeature() {
            return LicenseProvider.get().getFeature("libvirt");
        }
    }
}
