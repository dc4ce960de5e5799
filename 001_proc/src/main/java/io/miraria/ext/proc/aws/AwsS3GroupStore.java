/*
 * Represents a fixed S3 group under an AWS profile entry, serialized as "awsS3Group" with fixed id
 * 1. Its children are built afresh on each listChildren call, with one bucket store per bucket
 * that the profile's view lists.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Value
@JsonTypeName("awsS3Group")
public class AwsS3GroupStore implements DataStore, GroupStore<AwsProfileStore>, FixedChildStore, SelfReferentialStore, FixedHierarchyStore {

    DataStoreEntryRef<AwsProfileStore> parent;

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        // Each bucket store points back to this group's own entry as its group and takes its name
        // from the listing.
        var list = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        var store = getParent().getStore();
        var buckets = store.view().listBuckets();
        list.addAll(buckets.stream()
                .map(s -> DataStoreEntry.createNew(AwsS3BucketStore.builder().group(getSelfEntry().ref()).name(s.getName()).build()))
                .map(entry -> (DataStoreEntryRef<? extends FixedChildStore>) entry.<AwsS3BucketStore>ref())
                .toList());
        return list;
    }

    @Override
    public void checkComplete() {
        // The null check comes first so that the type check and the parent's own completeness
        // check never see a missing reference.
        Validators.nonNull(parent);
        Validators.isType(parent, AwsProfileStore.class);
        parent.checkComplete();
    }

    @Override
    public OptionalInt getFixedId() {
        return OptionalInt.of(1);
    }
}
