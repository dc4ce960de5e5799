// Stand-in for the host application's AbstractAction: one runnable action, run in this thread or in the background.
package io.miraria.app.action;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.ThreadHelper;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public abstract class AbstractAction {

    public abstract void executeImpl() throws Exception;

    public void executeSync() throws Exception {
        executeImpl();
    }

    /** Runs in a new thread; a failure is reported. */
    public void executeAsync() {
        ThreadHelper.runAsync(() -> {
            try {
                executeImpl();
            } catch (Throwable t) {
                ErrorEventFactory.fromThrowable(t).handle();
            }
        });
    }
}
