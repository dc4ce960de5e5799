/*
 * Models a libvirt installation on a shell host and discovers the hypervisor connections below it.
 * The host reference is checked for completeness, and its shell session runs every virsh command.
 * listChildren reads the connection's default URI and probes three fixed URIs: QEMU system, QEMU
 * session and OpenVZ system. It keeps those that report domains, then adds the default URI as a
 * fallback entry. After building the list it checks that virsh is supported on the host and stores
 * the virsh version in State.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@EqualsAndHashCode
@Value
@JsonTypeName("virshInstall")
public class VirshInstallStore implements SelfReferentialStore, StatefulDataStore<VirshInstallStore.State>, FixedHierarchyStore {

    /**
     * Shell entry whose session runs the virsh commands in listChildren. It must be present and of
     * type ShellStore for checkComplete to pass.
     */
    DataStoreEntryRef<ShellStore> host;

    @Override
    public void checkComplete() throws Throwable {
        // The null check runs before the type check and the host's own completeness check, so
        // neither of those sees a missing reference.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var session = getHost().getStore().getOrStartSession();
        var cmd = new VirshCommandView(session);
        var ref = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();

        var uri = cmd.getUri();
        if (!uri.equals("qemu:///system")) {
            var systemHypervisor = VirshHypervisorStore.builder()
                    .install(getSelfEntry().ref())
                    .uri("qemu:///system")
                    .build();
            if (systemHypervisor.checkHasChildren()) {
                var systemDomains = DataStoreEntry.createNew("System domains", systemHypervisor);
                ref.add(systemDomains.ref());
            }
        }

        if (!uri.equals("qemu:///session")) {
            var userHypervisor = VirshHypervisorStore.builder()
                    .install(getSelfEntry().ref())
                    .uri("qemu:///session")
                    .build();
            if (userHypervisor.checkHasChildren()) {
                var userDomains = DataStoreEntry.createNew("User domains", userHypervisor);
                ref.add(userDomains.ref());
            }
        }

        if (!uri.equals("openvz:///system")) {
            var openVzHypervisor = VirshHypervisorStore.builder()
                    .install(getSelfEntry().ref())
                    .uri("openvz:///system")
                    .build();
            if (openVzHypervisor.checkHasChildren()) {
                var openVzDomains = DataStoreEntry.createNew("OpenVZ domains", openVzHypervisor);
                ref.add(openVzDomains.ref());
            }
        }

        // Fall back to the connection's default URI when no known hypervisor has domains, and
        // also list the default URI whenever it has domains of its own
        var defaultHypervisor = VirshHypervisorStore.builder()
                .install(getSelfEntry().ref())
                .uri(uri)
                .build();
        // If no fixed URI had domains, the default entry is added even without domains, so a
        // completed call never returns an empty list. Otherwise it is added only when it has
        // domains of its own.
        if (ref.isEmpty() || defaultHypervisor.checkHasChildren()) {
            var defaultDomains = DataStoreEntry.createNew("Default domains", defaultHypervisor);
            ref.add(defaultDomains.ref());
        }

        // This check runs only after all children have been probed, and the version is read
        // afterwards.
        CommandSupport.isSupported(cmd::isRunnable, "Virsh executable", host.get());
        var out = cmd.getVersion();
        // toBuilder copies the current state, so only the version field changes.
        setState(
                getState().toBuilder()
                        .version(out)
                        .build());
        return ref;
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    @Value
    public static class State extends DataStoreState {

        /**
         * Raw output of the virsh version query, refreshed on each listChildren call.
         */
        String version;
    }
}
