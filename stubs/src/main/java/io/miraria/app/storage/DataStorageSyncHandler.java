// Stand-in for the host application's DataStorageSyncHandler: vault sync (git); set by the start from the process control provider.
package io.miraria.app.storage;

public interface DataStorageSyncHandler {

    static DataStorageSyncHandler getInstance() {
        return Holder.instance;
    }

    static void setInstance(DataStorageSyncHandler handler) {
        Holder.instance = handler;
    }

    boolean hasExternalStoredCredentials();

    final class Holder {
        private static DataStorageSyncHandler instance;

        private Holder() {}
    }
}
