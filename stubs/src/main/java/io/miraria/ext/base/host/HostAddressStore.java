// Stand-in for the host application's HostAddressStore: a store that names a host address.
package io.miraria.ext.base.host;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.HostAddress;

public interface HostAddressStore extends DataStore {

    HostAddress getHostAddress();
}
