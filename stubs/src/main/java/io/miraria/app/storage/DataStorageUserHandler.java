// Stand-in for the host application's DataStorageUserHandler: the vault users (login, key); set by the start from the process control provider.
package io.miraria.app.storage;

import io.miraria.app.comp.Comp;

import javax.crypto.SecretKey;

public interface DataStorageUserHandler {

    static DataStorageUserHandler getInstance() {
        return Holder.instance;
    }

    static void setInstance(DataStorageUserHandler handler) {
        Holder.instance = handler;
    }

    /** Reads the users of the storage directory. */
    void init();

    /** Writes the users when they changed. */
    void save();

    /** Asks for the login when the vault has users. */
    void login();

    /** The logged-in user's key, null without one. */
    SecretKey getEncryptionKey();

    String getActiveUser();

    int getUserCount();

    /** The users page. */
    Comp<?> createOverview();

    final class Holder {
        private static DataStorageUserHandler instance;

        private Holder() {}
    }
}
