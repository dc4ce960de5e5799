/*
 * Blocks the caller until no ssh-sk-helper process is running, polling every 100 ms, so successive
 * security-key operations do not overlap.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.util.ThreadHelper;

import java.time.Duration;
import java.time.Instant;

public final class SshSkHelperWaiter {

    private static Instant lastWaitTime = Instant.EPOCH;

    public static synchronized void waitForSkHelper() {
        // Within 10 seconds of the last wait, give the helper time to start
        while (Duration.between(lastWaitTime, Instant.now()).toMillis() < 10000 && !isSkHelperRunning()) {
            ThreadHelper.sleep(100);
        }

        while (isSkHelperRunning()) {
            ThreadHelper.sleep(100);
        }

        // Recording the finish time makes the first loop wait for a helper to appear on any call
        // within the next 10 seconds.
        lastWaitTime = Instant.now();
    }

    private static boolean isSkHelperRunning() {
        // Processes whose command is unavailable are treated as an empty string and never match.
        return !ProcessHandle.allProcesses()
                .filter(p -> p.info().command().orElse("").contains("ssh-sk-helper"))
                .toList()
                .isEmpty();
    }
}
