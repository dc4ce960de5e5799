// Stand-in for the host application's PlatformThread: runs code on the JavaFX thread.
package io.miraria.app.platform;

import javafx.application.Platform;

public final class PlatformThread {

    private PlatformThread() {}

    /** Runs on the JavaFX thread and waits; runs right here when no JavaFX toolkit is running. */
    public static void runLaterIfNeededBlocking(Runnable r) {
        if (fxRunning() && Platform.isFxApplicationThread()) {
            r.run();
            return;
        }
        var done = new java.util.concurrent.CountDownLatch(1);
        try {
            Platform.runLater(() -> {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            });
        } catch (IllegalStateException notRunning) {
            r.run();
            return;
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A copy of the value whose changes arrive on the JavaFX thread (right away when no toolkit runs). */
    public static <T> javafx.beans.value.ObservableValue<T> sync(javafx.beans.value.ObservableValue<T> source) {
        var copy = new javafx.beans.property.SimpleObjectProperty<T>(source.getValue());
        source.addListener((obs, o, n) -> {
            try {
                runLaterIfNeeded(() -> copy.set(n));
            } catch (IllegalStateException notRunning) {
                copy.set(n);
            }
        });
        return copy;
    }

    // Asked with runLater: Platform.isFxApplicationThread() would create the toolkit now, and glass made before an
    // X server runs cannot start later.
    private static boolean fxRunning() {
        try {
            Platform.runLater(() -> {});
            return true;
        } catch (IllegalStateException notRunning) {
            return false;
        }
    }

    public static void runLaterIfNeeded(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
