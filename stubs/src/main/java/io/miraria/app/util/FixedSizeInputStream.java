// Stand-in for the host application's FixedSizeInputStream: reads exactly the expected number of bytes from a longer stream.
package io.miraria.app.util;

import java.io.IOException;
import java.io.InputStream;

public final class FixedSizeInputStream extends InputStream {

    private final InputStream in;
    private long remaining;

    public FixedSizeInputStream(InputStream in, long size) {
        this.in = in;
        this.remaining = size;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        var b = in.read();
        if (b == -1) {
            throw new IOException("Stream ended with " + remaining + " bytes still expected");
        }
        remaining--;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        var r = in.read(b, off, (int) Math.min(len, remaining));
        if (r == -1) {
            throw new IOException("Stream ended with " + remaining + " bytes still expected");
        }
        remaining -= r;
        return r;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
    }
}
