/*
 * Represents the local Tailscale installation as a group whose children are tailnets. Each
 * listChildren call uses the local shell in a fixed order: it checks that the CLI is installed,
 * records the CLI version in the stored state, then asks TailscaleClient for the tailnets, passing
 * this entry's own reference as their parent.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("tailscaleInstall")
@SuperBuilder
@Jacksonized
@EqualsAndHashCode
@ToString
public final class TailscaleInstallStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<TailscaleInstallStore.State> {

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var tailscale = new TailscaleClient(LocalShell.getShell());
        // The returned value is ignored, so the version lookup runs whenever this call returns
        // normally.
        CommandSupport.isSupported(tailscale::isInstalled, "Tailscale CLI", DataStorage.get().local());
        var tailscaleVersion = tailscale.getVersion();
        // The version is written through toBuilder, so any other State fields are kept.
        setState(getState().toBuilder().tailscaleVersion(tailscaleVersion).build());
        return tailscale.listTailnets(getSelfEntry().ref());
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {

        String tailscaleVersion;
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }
}
