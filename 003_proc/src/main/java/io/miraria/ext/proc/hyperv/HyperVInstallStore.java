/*
 * Models a Hyper-V installation reached through a host shell store and lists its VMs as fixed
 * child entries. listChildren opens a PowerShell session on the host, checks that the cmdlets
 * exist and that the user has admin rights, and then turns each VmEntry into a new HyperVVmStore
 * entry with a VmStoreState. State holds a version and the showNonRunning flag that the hub toggle
 * uses.
 */
package io.miraria.ext.proc.hyperv;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("hyperVInstall")
public class HyperVInstallStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<HyperVInstallStore.State> {

    /**
     * checkComplete requires this to be non-null and to point to a ShellStore.
     */
    private final DataStoreEntryRef<ShellStore> host;

    @Override
    public void checkComplete() {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    /**
     * Returns a view that has not been started; the caller has to start it before running
     * commands.
     */
    public HyperVCommandView commandView(ShellControl parent) {
        var powershell = HyperVCommandView.toPowershell(parent);
        return new HyperVCommandView(powershell);
    }

    public void checkLicense() {
        LicenseProvider.get().getFeature("hyperV").throwIfUnsupported();
    }

    public boolean hasLicense() {
        return LicenseProvider.get().getFeature("hyperV").isSupported();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var vms = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        // The PowerShell session is closed when listing ends, so the returned child entries do not
        // hold it open.
        try (var sc = HyperVCommandView.toPowershell(
                        host.getStore().getOrStartSession())
                .start()) {
            var view = new HyperVCommandView(sc);
            // The availability check comes first, so a missing Hyper-V module is reported as
            // unsupported before the privilege check runs Get-VM.
            CommandSupport.isSupported(view::isAvailable, "Hyper-V tools for PowerShell", host.get());
            view.checkAdminPrivileges();
            setState(getState().toBuilder().build());
            var list = view.listVms();
            list.forEach(instance -> {
                // Every VM gets port 22 and a reference back to this install's own entry.
                var vmStore = HyperVVmStore.builder()
                        .install(getSelfEntry().ref())
                        .vmId(instance.getId())
                        .name(instance.getName())
                        .port(22)
                        .build();
                // running is true only for the exact text "Running". For example, "Off" or
                // "Paused" gives false, while stateString keeps the raw text.
                var state = VmStoreState.builder()
                        .stateString(instance.getState())
                        .running("Running".equals(instance.getState()))
                        .build();
                // Each call creates fresh entries; they are not looked up among existing ones.
                var ds = DataStoreEntry.createNew(vmStore);
                ds.setStorePersistentState(state);
                vms.add(ds.ref());
            });
        }

        return vms;
    }

    /**
     * toBuilder allows a copy with one changed field, as the provider's toggle does for
     * showNonRunning.
     */
    @Value
    @EqualsAndHashCode(callSuper = true)
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    public static class State extends DataStoreState {

        String version;
        boolean showNonRunning;
    }
}
