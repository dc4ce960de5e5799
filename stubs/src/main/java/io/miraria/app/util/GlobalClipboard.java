// Stand-in for the host application's GlobalClipboard: tells listeners when the system clipboard changes (not under a headless JVM).
package io.miraria.app.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class GlobalClipboard {

    private static final List<Consumer<Clipboard>> LISTENERS = new CopyOnWriteArrayList<>();
    private static boolean watching;

    private GlobalClipboard() {}

    public static synchronized void addListener(Consumer<Clipboard> listener) {
        LISTENERS.add(listener);
        if (!watching && !GraphicsEnvironment.isHeadless()) {
            var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.addFlavorListener(e -> LISTENERS.forEach(l -> l.accept(clipboard)));
            watching = true;
        }
    }
}
