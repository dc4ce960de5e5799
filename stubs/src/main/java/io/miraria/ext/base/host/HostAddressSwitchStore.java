// Stand-in for the host application's HostAddressSwitchStore: a host whose address can be swapped for another one it has.
package io.miraria.ext.base.host;

import java.util.Optional;

public interface HostAddressSwitchStore extends HostAddressStore {

    /** A copy that uses the other address; empty when it cannot switch. */
    Optional<HostAddressSwitchStore> withAddress(String newAddress);
}
