// Stand-in for the host application's GlobalTimer: runs a task once after a delay on a daemon timer thread.
package io.miraria.app.util;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GlobalTimer {

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        var t = new Thread(r, "global-timer");
        t.setDaemon(true);
        return t;
    });

    private GlobalTimer() {}

    public static void delay(Runnable r, Duration delay) {
        TIMER.schedule(r, delay.toMillis(), TimeUnit.MILLISECONDS);
    }
}
