/*
 * Output counterpart of the buffered input stream: it replaces a BufferedOutputStream with a
 * FixedBufferOutputStream holding a 1024-byte buffer around the same inner stream. isClosed reads
 * FileOutputStream's private closed flag through reflection. A stream that is not buffered this
 * way is passed on unchanged, and isClosed then returns true.
 */
package io.miraria.ext.proc.io;

import io.miraria.app.process.LocalProcessOutputStream;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import lombok.SneakyThrows;

public final class BufferedProcessOutputStream extends LocalProcessOutputStream {

    private static final Field outField;
    private static final Field fileClosedField;

    static {
        try {
            outField = FilterOutputStream.class.getDeclaredField("out");
            outField.setAccessible(true);
            fileClosedField = FileOutputStream.class.getDeclaredField("closed");
            fileClosedField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public BufferedProcessOutputStream(OutputStream out) throws IllegalAccessException {
        // The inner stream is read from FilterOutputStream's protected "out" field, so the
        // original buffer is dropped in favour of the fixed one.
        super(out instanceof BufferedOutputStream o
                ? new FixedBufferOutputStream((OutputStream) outField.get(o), 1024)
                : out);
    }

    @SneakyThrows
    @Override
    public final boolean isClosed() {
        // Only the FixedBufferOutputStream built in the constructor can be inspected. Any other
        // stream counts as closed.
        if (!(out instanceof FixedBufferOutputStream i)) {
            return true;
        }

        var s = i.getOut();
        if (!(s instanceof FileOutputStream fis)) {
            return true;
        }

        return fileClosedField.getBoolean(fis);
    }
}
