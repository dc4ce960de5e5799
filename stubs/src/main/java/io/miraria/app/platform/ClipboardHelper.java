// Stand-in for the host application's ClipboardHelper: puts text on the system clipboard (JavaFX thread).
package io.miraria.app.platform;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public final class ClipboardHelper {

    // Set when the start's own process started JavaFX for a copy: it keeps the text on the display's clipboard while it runs.
    @lombok.Getter
    private static volatile boolean held;

    private ClipboardHelper() {}

    public static void copyText(String text) {
        copy(text);
        System.out.println("Copied " + text);
    }

    private static void copy(String text) {
        Runnable copy = () -> {
            var content = new ClipboardContent();
            content.putString(text);
            Clipboard.getSystemClipboard().setContent(content);
        };
        try {
            PlatformThread.runLaterIfNeeded(copy);
        } catch (IllegalStateException notRunning) {
            // The console start has no JavaFX running; as for a dialog, its own process starts it.
            if (!io.miraria.app.core.window.AppDialog.isStartsFx()) {
                throw notRunning;
            }
            javafx.application.Platform.startup(copy);
            javafx.application.Platform.setImplicitExit(false);
            held = true;
        }
    }

    /** Puts the password on the clipboard for a client that cannot be handed it; nothing for no password. */
    public static void copyPassword(io.miraria.core.SecretValue password) {
        if (password != null) {
            copy(password.getSecretValue());
        }
    }
}
