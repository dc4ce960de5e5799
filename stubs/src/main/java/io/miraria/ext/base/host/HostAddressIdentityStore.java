// Stand-in for the host application's HostAddressIdentityStore: a host address with the login used there.
package io.miraria.ext.base.host;

import io.miraria.ext.base.identity.IdentityValue;

public interface HostAddressIdentityStore extends HostAddressStore {

    IdentityValue getIdentity();
}
