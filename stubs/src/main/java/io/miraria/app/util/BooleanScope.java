// Stand-in for the host application's BooleanScope: sets a flag for the span of a try-with-resources block.
package io.miraria.app.util;

import javafx.beans.property.BooleanProperty;

public class BooleanScope implements AutoCloseable {

    private final BooleanProperty property;

    public BooleanScope(BooleanProperty property) {
        this.property = property;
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
