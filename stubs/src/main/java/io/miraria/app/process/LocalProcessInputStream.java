// Stand-in for the host application's LocalProcessInputStream: a process output pipe that can be polled.
package io.miraria.app.process;

import java.io.FilterInputStream;
import java.io.InputStream;

import lombok.SneakyThrows;

public abstract class LocalProcessInputStream extends FilterInputStream {

    protected LocalProcessInputStream(InputStream in) {
        super(in);
    }

    /** True when bytes can be read without blocking on the pipe. */
    public abstract boolean bufferedAvailable();

    public abstract boolean isClosed();

    @Override
    @SneakyThrows
    public void close() {
        super.close();
    }
}
