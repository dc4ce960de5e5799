/*
 * A persisted store for one hcloud server, identified by an id and a name and placed under a
 * context store. Refreshing looks the server up by id through the command view, which comes from
 * the context's install store and is bound to the context's name. The found address and power
 * state are copied into this store's state. Start and stop send power-on or shutdown by name
 * through the same view, then re-read state without a deep check. Merging with a rescanned copy
 * keeps this store, takes the other's name, and takes its identity only when this one has none.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("hcloudServerStore")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HcloudServerStore extends CloudHostSshStore<HcloudContextStore, CloudHostSshStoreState>
        implements FixedChildStore, NameableStore, HostAddressSwitchStore, StartableStore, StoppableStore {

    /**
     * The id drives state lookups and, once hashed, the fixed child id. The name is used for power
     * actions and metrics.
     */
    private final String id;
    private final String name;

    @Override
    public ShellControlFunction shellFunction() {
        return super.shellFunction().withLicenseRequirement(LicenseProvider.get().getFeature("hcloud"));
    }

    @Override
    protected void refreshState(boolean basicDeepCheck) {
        var control = getParent().getStore().getInstall().getStore().view();
        var context = getParent().getStore();
        Optional<HcloudCommandView.Server.ServerEntry> server =
                control.forContext(context.getName()).findServer(getId());
        // A missing server is an error only on a deep check. Otherwise the previous state is left
        // as it was.
        if (server.isEmpty()) {
            if (basicDeepCheck) {
                throw ErrorEventFactory.expected(new IllegalStateException("Server with id " + id + " has been removed"));
            }

            return;
        }

        // The primary address is the IPv4, with both IPv4 and IPv6 listed as alternatives. The new
        // values are combined with the current state through mergeCopy rather than replacing it
        // outright.
        CloudHostSshStoreState newState = getState().toBuilder()
                .address(HostAddress.of(
                        server.get().getIpv4(),
                        List.of(server.get().getIpv4(), server.get().getIpv6())))
                .state(server.get().getState())
                .build();
        setState((CloudHostSshStoreState) getState().mergeCopy(newState));
        // State is stored before this check, so a deep check that fails on a stopped server still
        // leaves the fresh address and state in place.
        if (basicDeepCheck && !server.get().getState().equals("running")) {
            throw ErrorEventFactory.expected(new IllegalStateException("Server is not running"));
        }
    }

    @Override
    public void checkComplete() {
        super.checkComplete();
        Validators.nonNull(id);
        Validators.notEmpty(id);
        Validators.nonNull(name);
        Validators.notEmpty(name);
    }

    @Override
    public void start() throws Throwable {
        // The license is checked before any remote call, so an unsupported license stops here
        // without touching the server.
        LicenseProvider.get().getFeature("hcloud").throwIfUnsupported();

        var control = getParent().getStore().getInstall().getStore().view();
        var context = getParent().getStore();
        var details = control.forContext(context.getName());
        details.powerOnServer(name);
        // The refresh skips the deep check, so a server that is not yet "running" just after
        // power-on does not raise an error.
        refreshState(false);
    }

    @Override
    public void stop() throws Throwable {
        LicenseProvider.get().getFeature("hcloud").throwIfUnsupported();

        var control = getParent().getStore().getInstall().getStore().view();
        var context = getParent().getStore();
        var details = control.forContext(context.getName());
        // Shutdown is requested by name. The following non-deep refresh then records whatever
        // state the server reports at that moment.
        details.shutdownServer(name);
        refreshState(false);
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash of one value is 31 + id.hashCode(). Two stores with the same id therefore
        // get the same fixed id, whatever their names.
        return OptionalInt.of(Objects.hash(id));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // The cast assumes other is an HcloudServerStore; any other type throws
        // ClassCastException.
        var s = (HcloudServerStore) other;
        return toBuilder()
                .name(s.name)
                .identity(identity != null ? identity : s.identity)
                .build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String hostname) {
        // Only the address value in the state is replaced. Returning empty means no new store is
        // produced for the caller.
        setState(getState().toBuilder().address(getState().getAddress().withValue(hostname)).build());
        return Optional.empty();
    }
}
