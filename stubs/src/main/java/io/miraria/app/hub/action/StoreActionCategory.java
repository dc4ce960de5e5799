// Stand-in for the host application's StoreActionCategory: the group of a connection's menu an action is listed in.
package io.miraria.app.hub.action;

public enum StoreActionCategory {
    CUSTOM,
    CONFIGURATION
}
