/*
 * Groups the EC2 instances of one AWS profile as fixed children in the data store tree.
 * listChildren asks the parent profile's command view for all instances and builds a new entry for
 * each, pointing back at this group's entry, reached through the local machine on port 22 and with
 * an identity taken from this group's entry. The fields read from the listing are copied into each
 * entry's persistent state. The group itself lives on the local machine, and its own State only
 * carries a showOffline flag.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHierarchyStore;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Value
@JsonTypeName("awsEc2Group")
public class AwsEc2GroupStore
        implements DataStore,
                FixedChildStore,
                FixedHierarchyStore,
                GroupStore<AwsProfileStore>,
                SelfReferentialStore,
                StatefulDataStore<AwsEc2GroupStore.State>,
                CloudHierarchyStore {

    DataStoreEntryRef<AwsProfileStore> parent;

    @Override
    public OptionalInt getFixedId() {
        return OptionalInt.of(2);
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var l = new ArrayList<DataStoreEntryRef<AwsEc2InstanceStore>>();
        var view = parent.<AwsProfileStore>getStore().view();
        // Passing null lists every instance of the profile without a filter.
        var instances = view.listInstances(null);
        l.addAll(instances.stream()
                .map(ec2Instance -> {
                    // Each child refers to this group's own entry as its parent, so the group must
                    // already be stored as an entry for getSelfEntry to resolve.
                    var store = AwsEc2InstanceStore.builder()
                            .parent(getSelfEntry().ref())
                            .instanceId(ec2Instance.getInstanceId())
                            .identity(IdentityValue.ofBreakout(getSelfEntry()))
                            .port(22)
                            .gateway(DataStorage.get().local().ref())
                            .build();
                    var entry = DataStoreEntry.createNew(
                            ec2Instance.getInstanceName() != null ? ec2Instance.getInstanceName() : ec2Instance.getInstanceId(), store);
                    var state = AwsEc2InstanceStore.State.builder()
                            .instanceName(ec2Instance.getInstanceName())
                            .instanceType(ec2Instance.getInstanceType())
                            .address(HostAddress.of(ec2Instance.getPublicDnsName()))
                            .state(ec2Instance.getState())
                            .build();
                    // Name, type, public address and run state from the listing are stored on the
                    // new entry.
                    entry.setStorePersistentState(state);
                    return entry.<AwsEc2InstanceStore>ref();
                })
                .toList());

        return l;
    }

    public void checkComplete() {
        // Checks non-null before the type, then lets the parent profile check its own
        // completeness.
        Validators.nonNull(parent);
        Validators.isType(parent, AwsProfileStore.class);
        parent.checkComplete();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        return DataStorage.get().local().ref();
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static final class State extends DataStoreState {

        /**
         * The only field of the group's stored state; mergeCopy keeps this instance's value.
         */
        private final boolean showOffline;

        @Override
        public DataStoreState mergeCopy(DataStoreState mergeFrom) {
            return this.toBuilder().showOffline(showOffline).build();
        }
    }
}
