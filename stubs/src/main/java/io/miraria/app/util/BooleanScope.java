// Stand-in for the host application's BooleanScope: sets a flag for the span of a try-with-resources block.
package io.miraria.app.util;

import javafx.beans.property.BooleanProperty;

public class BooleanScope implements AutoCloseable {

    private final BooleanProperty property;

    public BooleanScope(BooleanProperty property) {
        this.property = property;
    }

    /** Runs the task with the flag set; waits while another task holds it. */
    @lombok.SneakyThrows
    public static void executeExclusive(BooleanProperty property, io.miraria.core.FailableRunnable<Exception> task) {
        synchronized (property) {
            try (var ignored = new BooleanScope(property).start()) {
                task.run();
            }
        }
    }

    public BooleanScope start() {
        property.set(true);
        return this;
    }

    @Override
    public void close() {
        property.set(false);
    }
}
