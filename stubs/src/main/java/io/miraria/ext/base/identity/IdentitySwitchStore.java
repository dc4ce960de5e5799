// Stand-in for the host application's IdentitySwitchStore: a store whose login can be swapped for another identity.
package io.miraria.ext.base.identity;

import io.miraria.app.ext.DataStore;

public interface IdentitySwitchStore extends DataStore {

    IdentitySwitchStore withIdentity(IdentityValue value);
}
