// Stand-in for the host application's DataStoreUsageCategory: what opening an entry of the type does.
package io.miraria.app.ext;

public enum DataStoreUsageCategory {
    SHELL,
    COMMAND,
    TUNNEL,
    DESKTOP,
    GROUP,
    FILE_SYSTEM
}
