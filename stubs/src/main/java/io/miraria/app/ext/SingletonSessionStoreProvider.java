// Stand-in for the host application's SingletonSessionStoreProvider: a connection type whose entries have a background session the user can toggle.
package io.miraria.app.ext;

public interface SingletonSessionStoreProvider extends DataStoreProvider {

    default boolean supportsSession(SingletonSessionStore<?> store) {
        return true;
    }

    /** Whether the session toggle is shown while the session is off. */
    default boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        return true;
    }
}
