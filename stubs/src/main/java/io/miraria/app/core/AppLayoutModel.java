// Stand-in for the host application's AppLayoutModel: which main view the window shows; the console start has none to switch.
package io.miraria.app.core;

public final class AppLayoutModel {

    private static final AppLayoutModel INSTANCE = new AppLayoutModel();

    public static AppLayoutModel get() {
        return INSTANCE;
    }

    /** Brings the file browser to the front; nothing to switch on the console. */
    public void selectBrowser() {}

    private final java.util.List<QueueEntry> queueEntries = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The background tasks the window shows as running (downloads and the like). */
    public java.util.List<QueueEntry> getQueueEntries() {
        return queueEntries;
    }

    /** One running background task: its name, icon and what clicking it does. */
    public record QueueEntry(javafx.beans.value.ObservableValue<String> name,
            io.miraria.app.platform.LabelGraphic icon, Runnable action) {}
}
