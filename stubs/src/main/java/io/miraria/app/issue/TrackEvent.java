// Stand-in for the host application's TrackEvent: a log event; printed to stderr at or above -Dmiraria.logLevel (default warn).
package io.miraria.app.issue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TrackEvent {

    private static final List<String> LEVELS = List.of("trace", "debug", "info", "warn", "error");
    private static final int THRESHOLD = Math.max(0, LEVELS.indexOf(System.getProperty("miraria.logLevel", "warn")));

    private final String type;
    private final String message;
    private final Map<String, Object> tags = new LinkedHashMap<>();

    private TrackEvent(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public static TrackEvent withTrace(String message) {
        return new TrackEvent("trace", message);
    }

    public static TrackEvent withDebug(String message) {
        return new TrackEvent("debug", message);
    }

    public static TrackEvent withInfo(String message) {
        return new TrackEvent("info", message);
    }

    public static TrackEvent withWarn(String message) {
        return new TrackEvent("warn", message);
    }

    public static void info(String message) {
        withInfo(message).handle();
    }

    public TrackEvent tag(String key, Object value) {
        tags.put(key, value);
        return this;
    }

    public void handle() {
        if (LEVELS.indexOf(type) < THRESHOLD) {
            return;
        }
        var sb = new StringBuilder("[" + type + "] " + message);
        tags.forEach((k, v) -> sb.append("\n    ").append(k).append("=").append(v));
        System.err.println(sb);
    }

    public static void trace(String message) {
        withTrace(message).handle();
    }
}
