// Stand-in for the host application's HostAddressTunnelStore: a host address that ports can be tunnelled to.
package io.miraria.ext.base.host;

import io.miraria.app.ext.NetworkTunnelStore;

public interface HostAddressTunnelStore extends HostAddressStore, NetworkTunnelStore {}
