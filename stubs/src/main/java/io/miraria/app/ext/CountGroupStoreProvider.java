// Stand-in for the host application's CountGroupStoreProvider: a group entry type whose entries show how many children they hold.
package io.miraria.app.ext;

public interface CountGroupStoreProvider extends DataStoreProvider {}
