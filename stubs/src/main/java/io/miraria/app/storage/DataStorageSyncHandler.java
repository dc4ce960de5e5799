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

    /** The vault directory that is synced. */
    java.nio.file.Path getDirectory();

    /** Where a synced data file (given relative to the vault's data folder) lives. */
    java.nio.file.Path getDataFile(java.nio.file.Path relative);

    /** Keeps a local file (a program's config) in the vault at target: copied there when the vault has none yet. */
    default void addDataFile(java.nio.file.Path source, java.nio.file.Path target, boolean perUser) throws java.io.IOException {
        java.nio.file.Files.createDirectories(target.getParent());
        if (!java.nio.file.Files.exists(target)) {
            java.nio.file.Files.copy(source, target);
        }
    }

    /** Whether a sync target is configured and usable in this session. */
    boolean supportsSync();

    /** Called by the start before the connections are loaded: sets up the vault and takes the remote's state. */
    void init();

    /** Called after the storage was written: records the change and sends it. */
    void afterStorageSave();

    final class Holder {
        private static DataStorageSyncHandler instance;

        private Holder() {}
    }
}
