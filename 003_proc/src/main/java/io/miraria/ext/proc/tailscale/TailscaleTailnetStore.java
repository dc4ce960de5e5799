/*
 * Represents one tailnet of the local Tailscale install, identified by its tailnet and account
 * names, with its peers as children. listChildren first applies a license gate, then switches the
 * CLI to this account. It then marks this tailnet active and the other children of the same
 * install inactive, and returns the peers. The fixed id is a hash of tailnet and account only.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("tailscaleTailnet")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class TailscaleTailnetStore
        implements FixedChildStore,
                FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<TailscaleTailnetStore.State> {

    private final DataStoreEntryRef<TailscaleInstallStore> install;
    private final String tailnet;
    private final String account;

    /**
     * When the tailscale feature is unsupported, only one tailnet that already has children stays
     * free. Complete tailnet entries with at least one child are sorted by creation date. Their
     * install reference is set to null so that entries under different installs can compare equal,
     * and duplicates are dropped. Index 0 needs no license, and index 1 or more returns the
     * feature. Example: tailnets A (older) and B, both with peers, give A index 0 and B index 1. A
     * tailnet missing from the list gets index -1 and also needs none.
     */
    public Optional<LicensedFeature> checkLicenseRequirement() {
        var tailscale = LicenseProvider.get().getFeature("tailscale");
        if (tailscale.isSupported()) {
            return Optional.empty();
        }

        var storesWithExistingTailscaleConnections =
                DataStorage.get().getStoreEntries().stream()
                        .filter(e -> e.getValidity() == DataStoreEntry.Validity.COMPLETE)
                        .filter(e -> e.getStore() instanceof TailscaleTailnetStore)
                        .filter(e -> !DataStorage.get().getStoreChildren(e).isEmpty())
                        .sorted(Comparator.comparing(DataStoreEntry::getStorageCreationDate))
                        .map(e -> e.getStore())
                        .map(store -> ((TailscaleTailnetStore) store)
                                .toBuilder()
                                .install(null)
                                .build())
                        .distinct()
                        .toList();
        var index = storesWithExistingTailscaleConnections.indexOf(
                this.toBuilder().install(null).build());
        if (index > 0) {
            return Optional.of(tailscale);
        }

        return Optional.empty();
    }

    /**
     * throwIfUnsupported is called only when a requirement is returned.
     */
    public void checkLicenseOrThrow() {
        var licenseRequirement = checkLicenseRequirement();
        if (licenseRequirement.isPresent()) {
            licenseRequirement.get().throwIfUnsupported();
        }
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        // The license gate runs before any CLI call, so a blocked tailnet never switches the CLI's
        // account.
        checkLicenseOrThrow();

        var shell = LocalShell.getShell();
        var tailscale = new TailscaleClient(shell);
        // A failed switch returns null rather than an empty list and leaves every active flag
        // unchanged.
        if (!tailscale.switchTailnet(account)) {
            return null;
        }

        updateActiveState();

        var nodes = tailscale.listPeers(getSelfEntry().ref());
        return new ArrayList<>(nodes);
    }

    public void updateActiveState() {
        // This entry is set active first. Every other child of the same install is then set
        // inactive, and the identity check skips this entry so its flag stays true. The cast
        // assumes every such child is a TailscaleTailnetStore.
        setState(getState().toBuilder().active(true).build());

        DataStorage.get().getStoreChildren(getInstall().get()).forEach(e -> {
            if (e == getSelfEntry()) {
                return;
            }

            TailscaleTailnetStore other = e.getStore().asNeeded();
            other.setState(other.getState().toBuilder().active(false).build());
        });
    }

    @Override
    public void checkComplete() {
        // The reference must be non-null and point to a TailscaleInstallStore before that store's
        // own completeness check runs.
        Validators.nonNull(install);
        Validators.isType(install, TailscaleInstallStore.class);
        install.checkComplete();
    }

    @Override
    public OptionalInt getFixedId() {
        // Install is left out of the hash, so the same tailnet and account pair always gives the
        // same id.
        return OptionalInt.of(Objects.hash(tailnet, account));
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {
        boolean showOffline;
        boolean active;

        @Override
        public DataStoreState mergeCopy(DataStoreState newer) {
            var casted = ((State) newer);
            // Keeps this object's showOffline but takes active from the newer state, so the
            // offline toggle survives merges while the active marker follows newer data.
            return this.toBuilder().showOffline(showOffline).active(casted.active).build();
        }
    }

}
