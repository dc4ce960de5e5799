// Stand-in for the host application's AppOperationMode: the running mode; set by the start, shutdown flag set on exit.
package io.miraria.app.core.mode;

public final class AppOperationMode {

    private static volatile AppOperationMode current;
    private static volatile boolean inShutdown;

    private final String id;

    private AppOperationMode(String id) {
        this.id = id;
    }

    /** Called by the start; registers a shutdown hook that sets the shutdown flag. */
    public static synchronized void init() {
        if (current == null) {
            current = new AppOperationMode("cli");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> inShutdown = true));
        }
    }

    public static AppOperationMode get() {
        return current;
    }

    public static boolean isInShutdown() {
        return inShutdown;
    }

    public static void halt(int code) {
        inShutdown = true;
        Runtime.getRuntime().halt(code);
    }

    @Override
    public String toString() {
        return id;
    }
}
