/*
 * Models one peer of a tailnet as an SSH host whose parent is the tailnet store and whose live
 * status comes from the local tailscale client. refreshState first makes the parent's tailnet
 * active, then looks the device up by ID and merges the result into state. It rejects devices that
 * are offline, and devices without SSH when tailscale SSH is required. The fixed child ID is
 * derived from the peer ID alone, so a relisted copy is matched to the existing entry, and merging
 * keeps an identity that is already set.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.tunnel.GatewayTunnelStore;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@EqualsAndHashCode(callSuper = true)
@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("tailscaleDevice")
public class TailscaleDeviceStore extends CloudHostSshStore<TailscaleTailnetStore, TailscaleDeviceState>
        implements FixedChildStore, NetworkTunnelStore, SelfReferentialStore, HostAddressStore, HostAddressSwitchStore,
                GatewayTunnelStore {

    /**
     * The peer ID from `status --json`, used by findDevice lookups and by getFixedId.
     */
    String id;
    // Null is treated as true
    Boolean useTailscaleSsh;

    @Override
    public boolean supportsGateway() {
        return false;
    }

    @Override
    protected void refreshState(boolean forceRefresh) {
        // Queries always run on the local shell, whatever this store's own connection is.
        var cmd = new TailscaleCommand(LocalShell.getShell());
        // Switching to the parent's tailnet first makes the following status call list that
        // tailnet's peers; false means a login terminal was opened instead.
        var correctTailnet = cmd.ensureTailnet(getParent().getStore().getTailnet());
        if (!correctTailnet) {
            throw ErrorEventFactory.expected(new IllegalStateException("Tailscale login is needed"));
        }

        getParent().getStore().updateActiveState();

        var state = cmd.findDevice(this);
        if (state.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Tailscale device not found in tailnet"));
        }

        // The fresh lookup is merged into the existing state before the online and SSH checks read
        // it.
        setState(getState().mergeCopy(state.get()));
        if (!Boolean.TRUE.equals(getState().getOnline())) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "Tailscale device is not online. The device needs to be running and added to the tailnet."));
        }

        // A null setting counts as requiring tailscale SSH, so only an explicit false skips this
        // check.
        var requiresSsh = useTailscaleSsh == null || useTailscaleSsh;
        if (requiresSsh && !Boolean.TRUE.equals(getState().getSsh())) {
            var ex =
                    new IllegalStateException(
                            "Tailscale SSH is not enabled for this device but required. Either don't use the tailscale SSH auth or add the device to the tailnet with \"tailscale up --ssh\".");
            // The error is preconfigured as expected, with a documentation link, before the same
            // exception is thrown.
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                    .expected()
                    .link("https://tailscale.com/kb/1193/tailscale-ssh"));
            throw ex;
        }
    }

    @Override
    public Class<TailscaleDeviceState> getStateClass() {
        return TailscaleDeviceState.class;
    }

    @Override
    public void checkComplete() {
        super.checkComplete();

        Validators.nonNull(parent);
        Validators.isType(parent, TailscaleTailnetStore.class);
        parent.checkComplete();

        Validators.nonNull(id);
        Validators.nonNull(identity);
    }

    @Override
    protected void adaptShellControl(ShellControl sc) {}

    @Override
    public OptionalInt getFixedId() {
        // Derived only from the peer ID, so listing the device again yields the same fixed ID.
        return OptionalInt.of(Objects.hash(id));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // Keeps this store's fields and takes the other store's identity only when this one has
        // none.
        var o = (TailscaleDeviceStore) other;
        return toBuilder()
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String address) {
        setState(getState().toBuilder().address(getState().getAddress().withValue(address)).build());
        // Only the state is changed, no switched store is returned
        return Optional.empty();
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue identity) {
        // Returns a modified copy; this store keeps its old identity.
        return toBuilder().identity(identity).build();
    }
}
