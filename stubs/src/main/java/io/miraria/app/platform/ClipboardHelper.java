// Stand-in for the host application's ClipboardHelper: puts text on the system clipboard (JavaFX thread).
package io.miraria.app.platform;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public final class ClipboardHelper {

    private ClipboardHelper() {}

    public static void copyText(String text) {
        PlatformThread.runLaterIfNeeded(() -> {
            var content = new ClipboardContent();
            content.putString(text);
            Clipboard.getSystemClipboard().setContent(content);
        });
    }

    /** Puts the password on the clipboard for a client that cannot be handed it; nothing for no password. */
    public static void copyPassword(io.miraria.core.SecretValue password) {
        if (password != null) {
            copyText(password.getSecretValue());
        }
    }
}
