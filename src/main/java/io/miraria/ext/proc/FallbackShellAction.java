package io.miraria.ext.proc;

import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.process.ShellDialect;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Error action offered when the local shell fails to launch: choosing it sets the flag, and the
 * local shell then retries with the fallback dialect.
 */
public class FallbackShellAction implements ErrorAction {

    /**
     * The flag object is shared with whoever created this action, so setting it here is seen
     * there.
     */
    private final ShellDialect fallback;
    private final AtomicBoolean requested;

    public FallbackShellAction(ShellDialect fallback, AtomicBoolean requested) {
        this.fallback = fallback;
        this.requested = requested;
    }

    @Override
    public String getName() {
        return "Fall back to " + fallback.getDisplayName() + " as an alternative shell";
    }

    @Override
    public String getDescription() {
        return "Attempt to handle all operations only using " + fallback.getDisplayName();
    }

    @Override
    public boolean handle(ErrorEvent event) {
        // Only the flag is set; the retry depends entirely on the flag being read later.
        requested.set(true);
        return true;
    }
}
