// Stand-in for the host application's ExpandedLifecycleStore: a store told when it is set up and when it is dropped.
package io.miraria.app.ext;

public interface ExpandedLifecycleStore extends DataStore {

    default void initializeStore() {}

    default void finalizeStore() {}
}
