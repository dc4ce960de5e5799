/*
 * Extends the cloud host state with a host address. Merging first applies the inherited merge
 * rules and then combines the address from this copy and a newer copy.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.HostAddress;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
public class CloudHostSshStoreState extends CloudHostStoreState {

    private final HostAddress address;

    @Override
    public DataStoreState mergeCopy(DataStoreState newer) {
        // The newer state must also be a CloudHostSshStoreState, or the cast throws
        // ClassCastException; both arguments are SSH types, so the SSH overload of mergeBuilder is
        // chosen.
        var n = (CloudHostSshStoreState) newer;
        var n2 = toBuilder();
        mergeBuilder(n, n2);
        return n2.build();
    }

    protected void mergeBuilder(CloudHostSshStoreState n, CloudHostSshStoreStateBuilder<?, ?> n2) {
        super.mergeBuilder(n, n2);
        // When both copies have an address, they are combined with mergeWithIndex; if either is
        // null, the choice is left to useNewer.
        n2.address(address != null && n.address != null ? address.mergeWithIndex(n.address) : useNewer(address, n.address));
    }
}
