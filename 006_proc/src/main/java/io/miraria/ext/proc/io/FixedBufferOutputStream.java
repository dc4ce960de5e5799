/*
 * Buffers writes in a fixed-size array and passes them to the wrapped stream. The array is flushed
 * before any write that would overflow it, and writes of bufferSize bytes or more go straight
 * through after a flush, so byte order is kept.
 */
package io.miraria.ext.proc.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import lombok.NonNull;

public final class FixedBufferOutputStream extends FilterOutputStream {
    protected byte[] buffer;
    protected int count;

    private final int bufferSize;

    public FixedBufferOutputStream(OutputStream out, int bufferSize) {
        super(out);
        this.buffer = new byte[bufferSize];
        this.bufferSize = bufferSize;
    }

    public OutputStream getOut() {
		return out;
	}

    /**
     * Flush the internal buffer
     */
    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    /**
     * Ensure that our internal buffer can hold {@code desiredSize} additional bytes.
     * If necessary, grow the internal buffer, but never beyond {@code bufferSize}.
     */
    private void ensureCapacity(int desiredSize) {
        // Adds one spare byte and clamps an int overflow to Integer.MAX_VALUE; the array never
        // grows past bufferSize.
        int minCapacity = count + desiredSize + 1; // +1 for the capacity check with >=
        if (minCapacity < 0) {
            minCapacity = Integer.MAX_VALUE;
        }

        int oldCapacity = buffer.length;
        if (minCapacity > oldCapacity) {
            // Only grow until we hit bufferSize
            if (oldCapacity < bufferSize) {
                int newLength = Math.min(minCapacity, bufferSize);
                buffer = Arrays.copyOf(buffer, newLength);
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        ensureCapacity(1);
        // A full array is written out before the new byte is stored.
        if (count >= buffer.length) {
            flushBuffer();
        }

        buffer[count++] = (byte) b;
    }

    @Override
    public void write(@NonNull byte[] b, int offset, int length) throws IOException {
        // Example with bufferSize 8 and count 6: a 3-byte write exceeds the 2 free bytes, so the 6
        // buffered bytes are flushed and the 3 new ones copied, leaving count 3. A write of 8 or
        // more flushes first and then bypasses the array.
        if (length >= bufferSize) {
            flushBuffer();
            out.write(b, offset, length);
        } else {
            ensureCapacity(length);
            if (length > buffer.length - count) {
                flushBuffer();
            }
            System.arraycopy(b, offset, buffer, count, length);
            count += length;
        }
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }
}
