/*
 * Models a Proxmox host reached through a shell-capable host store, listing its containers and VMs
 * as fixed children and offering its web dashboards as fixed services. Listing children opens an
 * elevated session on the host, checks for the Proxmox tools, records the version and enterprise
 * flag in the state, then collects containers and VMs. The license check reads that state, so it
 * reflects what listing last stored; without the enterprise flag only stores after the oldest
 * usable Proxmox store with a shell child need the proxmox feature.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.service.AbstractServiceStore;
import io.miraria.ext.base.service.FixedServiceCreatorStore;
import io.miraria.ext.base.service.FixedServiceStore;
import io.miraria.ext.base.service.ServiceProtocolType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Value
@JsonTypeName("proxmox")
public class ProxmoxStore
        implements SelfReferentialStore,
                StatefulDataStore<ProxmoxStore.State>,
                FixedHierarchyStore,
                FixedServiceCreatorStore {

    /**
     * Must reference a ShellStore, as checkComplete enforces; every command and service here goes
     * through it.
     */
    DataStoreEntryRef<ShellStore> host;

    @Override
    public boolean allowManualServicesRefresh() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends AbstractServiceStore>> createFixedServices() {
        var entries = new ArrayList<DataStoreEntryRef<? extends AbstractServiceStore>>();
        // Dashboards are exposed only when the host store can tunnel network ports; otherwise the
        // list is empty.
        var hasTunnel = host.getStore() instanceof NetworkTunnelStore;
        if (hasTunnel) {
            var dash = FixedServiceStore.builder()
                    .remotePort(8006)
                    .host(host.asNeeded())
                    .displayParent(getSelfEntry().ref())
                    .serviceProtocolType(
                            ServiceProtocolType.Https.builder().build())
                    .build();
            entries.add(DataStoreEntry.createNew("PVE dashboard", dash)
                    .ref());

            // The backup server dashboard on 8007 is added only when proxmox-backup-manager is
            // found in the host's shell session.
            var bc = getHost().getStore().getOrStartSession();
            var hasPbs = bc.view().findProgram("proxmox-backup-manager").isPresent();
            if (hasPbs) {
                var pbsDash = FixedServiceStore.builder()
                        .remotePort(8007)
                        .host(host.asNeeded())
                        .displayParent(getSelfEntry().ref())
                        .serviceProtocolType(
                                ServiceProtocolType.Https.builder().build())
                        .build();
                entries.add(DataStoreEntry.createNew("PBS dashboard", pbsDash).ref());
            }
        }

        return entries;
    }

    @Override
    public Optional<LicensedFeature> checkLicenseRequirement() {
        // An enterprise subscription always demands the enterprise feature, regardless of how many
        // Proxmox stores exist.
        var me = (State) getState();
        if (me.isEnterprise()) {
            return Optional.of(LicenseProvider.get().getFeature("proxmoxEnterprise"));
        }

        var feat = LicenseProvider.get().getFeature("proxmox");
        if (feat.isSupported()) {
            return Optional.empty();
        }

        // Find entries
        var allProxmoxEntries = DataStorage.get().getStoreEntries().stream()
                .filter(entry -> entry.getValidity().isUsable())
                .filter((entry) -> {
                    var store = entry.getStore();
                    if (!(store instanceof ProxmoxStore)) {
                        return false;
                    }

                    var children = DataStorage.get().getStoreChildren(entry);
                    var useful = children.stream().anyMatch(ce -> ce.getStore() instanceof ShellStore);
                    return useful;
                })
                .sorted(Comparator.comparing(entry -> entry.getStorageCreationDate()))
                .map(entry -> entry.getStore())
                .toList();
        // Index -1 (not in the list) or 0 (oldest) needs no license; with three such stores
        // created in order, the second and third return the feature.
        var index = allProxmoxEntries.indexOf(this);
        if (index <= 0) {
            return Optional.empty();
        }

        return Optional.of(feat);
    }

    @Override
    public void checkLicenseOrThrow() {
        // Throws only when a feature is required and that feature reports itself unsupported.
        var give = checkLicenseRequirement();
        if (give.isPresent()) {
            give.get().throwIfUnsupported();
        }
    }

    @Override
    public void checkComplete() {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var sc = getHost().getStore().getOrStartSession();
        List<DataStoreEntryRef<? extends FixedChildStore>> entries = new ArrayList<>();

        // All queries run in the elevated session, which try-with-resources closes after listing,
        // even when a step fails.
        try (var elevated = sc.elevateIfNeeded(ProxmoxCommands.elevationFunction())
                .start()) {
            CommandSupport.isSupported(() -> {
                return ProxmoxCommands.hasProxmoxCommands(elevated);
            }, "Proxmox pct and qm", host.get());

            var pveVersion = ProxmoxCommands.queryVersion(elevated);
            var enterprise = ProxmoxCommands.isEnterprise(elevated);
            // Stored state is replaced with the queried version and enterprise flag, which
            // checkLicenseRequirement reads.
            setState(getState()
                    .toBuilder().pveVersion(pveVersion).enterprise(enterprise).build());

            // Containers are listed before VMs, so the children keep that order.
            entries.addAll(ProxmoxCommands.listContainers(getSelfEntry().ref(), elevated));
            entries.addAll(ProxmoxCommands.listVms(getSelfEntry().ref(), elevated));
        }
        return entries;
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {

        /**
         * Filled by listChildren from the version the host reports.
         */
        String pveVersion;
        boolean enterprise;
        boolean showNonRunning;
    }
}
