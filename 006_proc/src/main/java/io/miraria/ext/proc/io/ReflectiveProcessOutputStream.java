/*
 * Reports whether a process output stream is closed by reading, through reflection, the out field
 * of the BufferedOutputStream it wraps and the closed flag of the FileOutputStream beneath. The
 * Field handles are resolved once at class load, and a missing field fails class initialization.
 */
package io.miraria.ext.proc.io;

import io.miraria.app.process.LocalProcessOutputStream;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import lombok.SneakyThrows;

@SuppressWarnings({"IllegalCatch", "TryWithIdenticalCatches"})
public final class ReflectiveProcessOutputStream extends LocalProcessOutputStream {
    public ReflectiveProcessOutputStream(OutputStream out) {
        super(out);
    }

    private static final Field filterOut;
    private static final Field fileOutClosed;

    static {
            try {
                /** setup {@link java.io.FilterOutputStream#out} **/
                filterOut = FilterOutputStream.class.getDeclaredField("out");
                filterOut.setAccessible(true);

                /** setup {@link java.io.FileOutputStream#closed} **/
                fileOutClosed = FileOutputStream.class.getDeclaredField("closed");
                fileOutClosed.setAccessible(true);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }

    }

    @Override
    @SneakyThrows
    public boolean isClosed() {
            try {
                // Any layering other than a BufferedOutputStream over a FileOutputStream is
                // reported as closed, so an unexpected wrapper reads as unusable rather than open.
                if(!(out instanceof BufferedOutputStream)) return true;
                Object filter = filterOut.get((BufferedOutputStream) out);
                if(!(filter instanceof FileOutputStream)) return true;
                return fileOutClosed.getBoolean(filter);

            } catch (Throwable t) {
                throw t;
            }
    }
}
