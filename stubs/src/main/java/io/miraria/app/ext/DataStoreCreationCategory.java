// Stand-in for the host application's DataStoreCreationCategory: where a store type is offered in the "add" menu.
package io.miraria.app.ext;

public enum DataStoreCreationCategory {
    HOST,
    COMMAND,
    TUNNEL,
    CLUSTER,
    DESKTOP,
    SERIAL,
    NETWORK,
    FILE_SYSTEM
}
