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

    public static Thread runAsync(Runnable r) {
        var t = Thread.ofPlatform().daemon(true).unstarted(r);
        t.start();
        return t;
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
