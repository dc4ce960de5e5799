// Stand-in for the host application's ShellStore: a store that opens a shell; its background shell is a reused session.
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;

import lombok.SneakyThrows;

public interface ShellStore extends DataStore, FileSystemStore, SingletonSessionStore<ShellSession>, ValidatableStore {

    ShellControlFunction shellFunction();

    /** Checked by opening a shell once. */
    @Override
    default void validate() throws Exception {
        try (var sc = standaloneControl().start()) {}
    }

    /** Files are reached through a shell of their own. */
    @Override
    @SneakyThrows
    default FileSystem createFileSystem() {
        return new ConnectionFileSystem(standaloneControl());
    }

    @SneakyThrows
    default ShellControl standaloneControl() {
        return shellFunction().control();
    }

    @Override
    default ShellSession newSession() {
        return new ShellSession(this::standaloneControl);
    }

    @Override
    default Class<?> getSessionClass() {
        return ShellSession.class;
    }

    /** The store's running background shell, started if needed. */
    @SneakyThrows
    default ShellControl getOrStartSession() {
        startSessionIfNeeded();
        return this.<ShellSession>getSession().getShellControl();
    }

    /** Whether the background shell still runs; a dead one is dropped. */
    default boolean checkSessionAlive() {
        ShellSession session = getSession();
        return session != null && session.checkAliveQuiet();
    }
}
