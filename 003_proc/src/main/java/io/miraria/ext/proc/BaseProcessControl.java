/*
 * Abstract base holding the UUID, charset, cached running flag and exception converter that
 * concrete process controls share. isRunning re-reads the real state only when asked to; otherwise
 * it returns the flag as last set.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.ProcessControl;
import io.miraria.app.process.ProcessExceptionConverter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.Getter;

public abstract class BaseProcessControl implements ProcessControl {

    @Getter
    protected UUID uuid;

    protected Charset charset;

    protected boolean running;

    /**
     * The default converter returns each throwable as it is, so nothing is wrapped unless a
     * subclass replaces this field.
     */
    protected ProcessExceptionConverter exceptionConverter = new ProcessExceptionConverter() {
        @Override
        public Throwable convert(Throwable throwable) {
            return throwable;
        }
    };

    @Override
    public boolean isRunning(boolean ignoreCachedState) {
        if (ignoreCachedState) {
            refreshRunningState();
        }

        return running;
    }

    @Override
    public final Charset getCharset() {
        // A null charset falls back to US-ASCII, and because the getter is final, subclasses can
        // change the result only through the field.
        if (charset != null) {
            return charset;
        }
        return StandardCharsets.US_ASCII;
    }
}
