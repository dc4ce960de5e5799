// Stand-in for the host application's ErrorEventFactory: creates error reports; remembers expected and preconfigured throwables.
package io.miraria.app.issue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ErrorEventFactory {

    private static final Set<Throwable> EXPECTED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Map<Throwable, ErrorEvent.ErrorEventBuilder> PRECONFIGURED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ErrorEventFactory() {}

    public static ErrorEvent.ErrorEventBuilder fromThrowable(Throwable t) {
        var pre = PRECONFIGURED.remove(t);
        return pre != null ? pre : new ErrorEvent.ErrorEventBuilder(t, null);
    }

    public static ErrorEvent.ErrorEventBuilder fromMessage(String message) {
        return new ErrorEvent.ErrorEventBuilder(null, message);
    }

    /** Keeps the builder so that a later report of the same throwable uses its settings. */
    public static void preconfigure(ErrorEvent.ErrorEventBuilder builder) {
        var t = builder.build().getThrowable();
        if (t != null) {
            PRECONFIGURED.put(t, builder);
        }
    }

    /** Marks the throwable as an expected error (a user-facing condition, not a bug) and returns it. */
    public static <T extends Throwable> T expected(T t) {
        EXPECTED.add(t);
        return t;
    }

    /** Marks the throwable as expected when its message contains any of the fragments; returns it. */
    public static <T extends Throwable> T expectedIfContains(T t, String... fragments) {
        var msg = t != null && t.getMessage() != null ? t.getMessage() : "";
        for (var f : fragments) {
            if (msg.contains(f)) {
                return expected(t);
            }
        }
        return t;
    }

    public static boolean isExpected(Throwable t) {
        return EXPECTED.contains(t);
    }
}
