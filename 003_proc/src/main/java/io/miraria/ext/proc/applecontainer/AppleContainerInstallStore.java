/*
 * Represents one Apple container installation reached through a host shell, serialized by Jackson
 * under "appleContainerInstall". Its children are the containers the CLI reports. listChildren
 * opens the host session, checks the CLI, refreshes the recorded version, and then lists
 * containers against this store's own entry. The nested State holds that version and the
 * showNonRunning flag driven by the hub toggle.
 */
package io.miraria.ext.proc.applecontainer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@AllArgsConstructor
@JsonTypeName("appleContainerInstall")
public class AppleContainerInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<AppleContainerInstallStore.State> {

    DataStoreEntryRef<ShellStore> host;

    @Override
    public void checkComplete() {
        // The null check runs first because host.checkComplete below would fail on a null host.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    private void updateState() {
        var session = getHost().getStore().getOrStartSession();
        var cli = new ContainerCli(session);
        var v = cli.getVersion();
        // An empty version Optional is stored as null, which the provider's information line
        // treats as having no version.
        setState(getState().toBuilder().version(v.orElse(null)).build());
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var session = getHost().getStore().getOrStartSession();
        var cli = new ContainerCli(session);
        // The availability check runs before updateState and listContainers, so the version and
        // container commands are only reached after it.
        CommandSupport.isSupported(cli::isAvailable, "Apple container CLI client", host.get());
        updateState();
        // The self entry's ref becomes the install ref that every listed container store holds.
        return cli.listContainers(getSelfEntry().ref());
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {
        String version;
        boolean showNonRunning;
    }
}
