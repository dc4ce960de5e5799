/*
 * Handles s3 quick-connect queries by either reusing a stored bucket entry or building a new
 * generic bucket store. findExisting first looks for usable generic buckets that share the same
 * associated host or address. Failing that, it looks for a usable AWS bucket whose name equals the
 * address. In both passes the most recently accessed match wins. createStore links the new bucket
 * to a stored host entry with the given address when one exists, otherwise keeps the raw address,
 * and sets HTTPS on port 443 in either case.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.action.QuickConnectProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.ext.base.host.HostAddressStore;

import java.util.Comparator;
import java.util.Optional;

public final class S3QuickConnectProvider implements QuickConnectProvider {

    @Override
    public String getName() {
        return "s3";
    }

    @Override
    public Optional<DataStoreEntry> findExisting(DataStore store) {
        // Only generic bucket stores can be matched; any other store type yields no existing
        // entry.
        if (!(store instanceof GenericS3BucketStore bucket)) {
            return Optional.empty();
        }

        // Prefer an entry with the same host or address, otherwise fall back to an AWS bucket with that name
        var entryByHost = DataStorage.get().getStoreEntries().stream()
                .filter(entry -> {
                    // Entries that are not usable are skipped in every pass, so a broken entry is
                    // not offered for reuse.
                    var validityCheck = entry.getValidity().isUsable();
                    if (!validityCheck) {
                        return false;
                    }

                    var otherStore = entry.getStore();
                    // A null host or null address on the incoming bucket never counts as a match,
                    // so two buckets that both lack an address are not paired by that field.
                    var checkHost = otherStore instanceof GenericS3BucketStore otherBucket
                            && ((bucket.getAssociatedHost() != null
                                            && bucket.getAssociatedHost().equals(otherBucket.getAssociatedHost()))
                                    || (bucket.getAddress() != null
                                            && bucket.getAddress().equals(otherBucket.getAddress())));
                    return checkHost;
                })
                .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess()));
        // The name-based lookup below runs only when no host or address match exists.
        if (entryByHost.isPresent()) {
            return entryByHost;
        }

        var entryByName = DataStorage.get().getStoreEntries().stream()
                .filter(entry -> {
                    var validityCheck = entry.getValidity().isUsable();
                    if (!validityCheck) {
                        return false;
                    }

                    var otherStore = entry.getStore();
                    // The incoming address is compared with the AWS bucket name, so a query of
                    // just mybucket can resolve to a stored AWS bucket named mybucket.
                    var checkHost = otherStore instanceof AwsS3BucketStore otherBucket
                            && otherBucket.getName().equals(bucket.getAddress());
                    return checkHost;
                })
                .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess()));
        return entryByName;
    }

    @Override
    public DataStore createStore(String address, DataStore store) {
        // An empty store is built first and then edited through toBuilder, so every field not set
        // below keeps the builder default.
        var s3 = GenericS3BucketStore.builder().build();
        var b = s3.toBuilder();

        // Localhost addresses are never bound to a stored host. Otherwise the most recently
        // accessed usable non-S3 entry whose host address equals the query is chosen.
        Optional<DataStoreEntryRef<?>> connection = HostHelper.isLocalhost(address)
                ? Optional.empty()
                : DataStorage.get().getStoreEntries().stream()
                        .filter(dataStoreEntry -> {
                            var validityCheck = dataStoreEntry.getValidity().isUsable();
                            if (!validityCheck) {
                                return false;
                            }

                            var otherStore = dataStoreEntry.getStore();
                            return otherStore instanceof HostAddressStore hostAddress
                                    && !(otherStore instanceof GenericS3BucketStore)
                                    && hostAddress.getHostAddress().get().equals(address);
                        })
                        .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess()))
                        .map(dataStoreEntry -> dataStoreEntry.ref());
        if (connection.isPresent()) {
            // The stream yields a wildcard ref, so it is cast to the raw type to fit the builder.
            b.associatedHost((DataStoreEntryRef) connection.get());
        } else {
            // Only one of associatedHost and address is set, depending on whether a host entry was
            // found.
            b.address(address);
        }
        // Port and protocol are fixed to HTTPS on 443 whichever branch ran above.
        b.port(443);
        b.https(true);
        return b.build();
    }

    @Override
    public String getPlaceholder() {
        return "s3 host";
    }

    @Override
    public boolean skipDialogIfPossible() {
        // Returning true lets quick connect create the store without showing a configuration
        // dialog when possible.
        return true;
    }
}
