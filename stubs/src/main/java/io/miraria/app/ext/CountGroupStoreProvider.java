// Stand-in for the host application's CountGroupStoreProvider: a group entry whose list shows how many children it holds.
package io.miraria.app.ext;

public interface CountGroupStoreProvider extends DataStoreProvider {}
