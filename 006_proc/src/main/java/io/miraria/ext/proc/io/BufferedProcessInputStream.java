/*
 * Wraps a process's input stream in a 1024-byte unsynchronized buffer and answers two questions by
 * reading private fields through reflection: whether unread bytes still sit in the buffer, and
 * whether the underlying file stream has been closed. The constructor unwraps a
 * BufferedInputStream to its inner stream, so the new buffer is the only one. All reflective
 * fields are resolved once in the static initializer, and a missing field makes class
 * initialization fail.
 */
package io.miraria.ext.proc.io;

import io.miraria.app.process.LocalProcessInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import lombok.SneakyThrows;
import org.apache.commons.io.input.UnsynchronizedBufferedInputStream;
import org.apache.commons.io.input.UnsynchronizedFilterInputStream;

public final class BufferedProcessInputStream extends LocalProcessInputStream {

    private static final Field inField;
    private static final Field countField;
    private static final Field posField;
    private static final Field fileClosedField;
    private static final Field innerStreamField;

    static {
        // Reflective access to the internal state of the wrapped streams
        try {
            // These names must match the private fields of the JDK and Commons IO classes exactly,
            // or the RuntimeException below stops the class from loading.
            inField = FilterInputStream.class.getDeclaredField("in");
            inField.setAccessible(true);
            countField = UnsynchronizedBufferedInputStream.class.getDeclaredField("count");
            countField.setAccessible(true);
            posField = UnsynchronizedBufferedInputStream.class.getDeclaredField("pos");
            posField.setAccessible(true);
            fileClosedField = FileInputStream.class.getDeclaredField("closed");
            fileClosedField.setAccessible(true);
            innerStreamField = UnsynchronizedFilterInputStream.class.getDeclaredField("inputStream");
            innerStreamField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public BufferedProcessInputStream(InputStream in) throws IllegalAccessException, IOException {
        // A BufferedInputStream is unwrapped through its protected "in" field, so bytes are
        // buffered once, not twice.
        var buffer = new UnsynchronizedBufferedInputStream.Builder()
                .setInputStream(in instanceof BufferedInputStream i ? (InputStream) inField.get(i) : in)
                .setBufferSize(1024)
                .get();
        super(buffer);
    }

    /**
     * Lets the checked IllegalAccessException from reflection escape without being declared.
     */
    @SneakyThrows
    @Override
    public final boolean bufferedAvailable() {
        // count is how far the buffer is filled and pos is the next index to read, so count 10 and
        // pos 4 means 6 unread bytes and true.
        return countField.getInt(in) > posField.getInt(in);
    }

    @SneakyThrows
    @Override
    public final boolean isClosed() {
        // Anything but the buffered wrapper, or an inner stream that is not a FileInputStream, is
        // reported as closed.
        if (!(in instanceof UnsynchronizedBufferedInputStream i)) {
            return true;
        }

        var s = innerStreamField.get(i);
        if (!(s instanceof FileInputStream fis)) {
            return true;
        }

        return fileClosedField.getBoolean(fis);
    }
}
