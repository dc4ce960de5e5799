/*
 * Stores a switch port that belongs to a group entry and is addressed on the switch by its name,
 * while its changing status fields live in NswitchPortStoreState. Each power operation first
 * checks the group's licensed feature, then calls the group's SwitchPortView with the port name,
 * then refreshes all children of the group. The fixed id is derived from the name alone, not from
 * the index or port type.
 */
package io.miraria.ext.proc.nswitch;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("nswitchPort")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
public class NswitchPortStore
        implements FixedChildStore, NameableStore, SelfReferentialStore, StatefulDataStore<NswitchPortStoreState> {

    DataStoreEntryRef<NswitchGroupStore> group;
    Integer index;
    String name;
    String portType;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // The group is the only dependency.
        return DataStoreDependencies.of(group);
    }

    public void checkLicense() {
        // Requires a non-null group. When the group reports no licensed feature, no license check
        // is made.
        var f = getGroup().getStore().getLicensedFeature();
        if (f != null) {
            f.throwIfUnsupported();
        }
    }

    public PortStatus getResolvedState() {
        // Without a group the state is UNKNOWN. Otherwise the group's dialect interprets the raw
        // status string.
        return group != null
                ? ((NswitchGroupStore) (group.getStore()))
                        .getSwitchDialect()
                        .resolvePortStatus(getState().getStatus())
                : PortStatus.UNKNOWN;
    }

    public void refresh() {
        // Refreshes every child of the group, not just this port, so all sibling ports are
        // reloaded too.
        DataStorage.get().refreshChildren(getGroup().get());
    }

    /**
     * The license check runs before any command reaches the switch, and the refresh runs only
     * after the view call returns. If that call throws, no refresh happens.
     */
    public void enable() {
        checkLicense();
        SwitchPortView cp = group.getStore().view();
        cp.powerOnPort(name);
        refresh();
    }

    public void shutdown() {
        checkLicense();
        SwitchPortView cp = group.getStore().view();
        cp.powerOffPort(name);
        refresh();
    }

    public void reset() {
        checkLicense();
        SwitchPortView cp = group.getStore().view();
        cp.resetPort(name);
        refresh();
    }

    @Override
    public void checkComplete() throws Throwable {
        // portType is not validated and may be null; index, group and name are required.
        Validators.nonNull(index);

        Validators.nonNull(group);
        Validators.isType(group, NswitchGroupStore.class);
        group.checkComplete();

        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash over one value is 31 plus that value's hashCode, and a null name gives 31.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public Class<NswitchPortStoreState> getStateClass() {
        return NswitchPortStoreState.class;
    }
}
