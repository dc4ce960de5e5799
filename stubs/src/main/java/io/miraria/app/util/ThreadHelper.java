// Stand-in for the host application's ThreadHelper: sleeping and running tasks on daemon threads.
package io.miraria.app.util;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.core.FailableRunnable;

public final class ThreadHelper {

    private ThreadHelper() {}

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static final java.util.Set<Thread> RUNNING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static Thread runAsync(Runnable r) {
        var t = Thread.ofPlatform().daemon(true).unstarted(() -> {
            try {
                r.run();
            } finally {
                RUNNING.remove(Thread.currentThread());
            }
        });
        RUNNING.add(t);
        t.start();
        return t;
    }

    /** Waits (a minute at most) until the tasks started with runAsync, and those they start, have ended. */
    public static void awaitAll() {
        var end = System.currentTimeMillis() + 60_000;
        while (!RUNNING.isEmpty() && System.currentTimeMillis() < end) {
            for (var t : java.util.List.copyOf(RUNNING)) {
                try {
                    t.join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Runs the task on a daemon thread; an exception it throws is reported, not rethrown. */
    public static Thread runFailableAsync(FailableRunnable<Throwable> r) {
        return runAsync(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
        });
    }

    /** A new, not yet started platform thread. */
    public static Thread createPlatformThread(String name, boolean daemon, Runnable r) {
        return Thread.ofPlatform().name(name).daemon(daemon).unstarted(r);
    }
}
