// Stand-in for the host application's SingletonSessionStore: a store with at most one background session at a time.
package io.miraria.app.ext;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import lombok.SneakyThrows;

public interface SingletonSessionStore<T extends Session> extends ExpandedLifecycleStore {

    Map<SingletonSessionStore<?>, Session> SESSIONS = Collections.synchronizedMap(new IdentityHashMap<>());

    T newSession() throws Exception;

    Class<?> getSessionClass();

    @SuppressWarnings("unchecked")
    default <S extends T> S getSession() {
        return (S) SESSIONS.get(this);
    }

    default boolean isSessionRunning() {
        var s = SESSIONS.get(this);
        return s != null && s.isRunning();
    }

    /** Whether a session was started and not stopped since (it may have died meanwhile). */
    default boolean isSessionEnabled() {
        return SESSIONS.containsKey(this);
    }

    /** Starts a new session unless one runs; a failed start is thrown as is. */
    @SneakyThrows
    default void startSessionIfNeeded() {
        synchronized (this) {
            var s = SESSIONS.get(this);
            if (s != null && s.isRunning()) {
                return;
            }
            // A dead session is replaced; its checks must not restart it next to the new one.
            if (s != null) {
                s.stopAliveListener();
            }
            var n = newSession();
            if (n == null) {
                return;
            }
            n.start();
            SESSIONS.put(this, n);
        }
    }

    @SneakyThrows
    default void stopSessionIfNeeded() {
        synchronized (this) {
            var s = SESSIONS.remove(this);
            if (s != null) {
                s.stopAliveListener();
                s.stop();
            }
        }
    }

    @Override
    default void finalizeStore() {
        try {
            stopSessionIfNeeded();
        } catch (Exception ignored) {
        }
    }
}
