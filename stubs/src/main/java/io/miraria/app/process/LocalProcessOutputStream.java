// Stand-in for the host application's LocalProcessOutputStream: a process input pipe that knows when it is closed.
package io.miraria.app.process;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

public abstract class LocalProcessOutputStream extends FilterOutputStream {

    protected LocalProcessOutputStream(OutputStream out) {
        super(out);
    }

    public abstract boolean isClosed();

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    @SneakyThrows
    public void close() {
        super.close();
    }
}
