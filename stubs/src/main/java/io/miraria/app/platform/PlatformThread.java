// Stand-in for the host application's PlatformThread: runs code on the JavaFX thread.
package io.miraria.app.platform;

import javafx.application.Platform;

public final class PlatformThread {

    private PlatformThread() {}

    public static void runLaterIfNeeded(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
