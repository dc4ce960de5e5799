/*
 * Extends LocalProcessInputStream with two checks that read private JDK fields by reflection:
 * whether a BufferedInputStream still holds unread bytes, and whether the FileInputStream beneath
 * it is closed. The Field handles are looked up once at class load, and a missing field fails
 * class initialization with a RuntimeException. Under the module system, setAccessible needs
 * java.io opened to this code.
 */
package io.miraria.ext.proc.io;

import io.miraria.app.process.LocalProcessInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import lombok.SneakyThrows;

@SuppressWarnings({"IllegalCatch", "TryWithIdenticalCatches"})
public final class ReflectiveProcessInputStream extends LocalProcessInputStream {
    public ReflectiveProcessInputStream(InputStream inputStream) {
    		super(inputStream);
    }

    private static final Field bufferCount;
    private static final Field bufferPos;
    private static final Field filterIn;
    private static final Field fileClosed;

    static {
            try {
            /** setup {@link java.io.BufferedInputStream#count} **/
                bufferCount = BufferedInputStream.class.getDeclaredField("count");
                bufferCount.setAccessible(true);

                /** setup {@link java.io.BufferedInputStream#pos} **/
                bufferPos = BufferedInputStream.class.getDeclaredField("pos");
                bufferPos.setAccessible(true);

                /** setup {@link java.io.FilterInputStream#in} **/
                filterIn = FilterInputStream.class.getDeclaredField("in");
                filterIn.setAccessible(true);

                /** setup {@link java.io.FileInputStream#closed} **/
                fileClosed = FileInputStream.class.getDeclaredField("closed");
                fileClosed.setAccessible(true);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
    }

    @Override
    @SneakyThrows
    public boolean bufferedAvailable() {
    		try {
                // count greater than pos means unread bytes remain in the BufferedInputStream's
                // own array, so a read can proceed without touching the file. If in is not a
                // BufferedInputStream, getInt throws IllegalArgumentException, which propagates.
                if (bufferCount.getInt(in) > bufferPos.getInt(in))
                    return true;
                return false;
            } catch (Throwable t) {
                throw t;

            }
    }

    @Override
    @SneakyThrows
    public boolean isClosed() {
    		try {
                // Any layering other than a BufferedInputStream over a FileInputStream is reported
                // as closed.
                if(!(in instanceof BufferedInputStream)) return true;
                Object filter = filterIn.get((BufferedInputStream) in);
                if(!(filter instanceof FileInputStream)) return true;
                return fileClosed.getBoolean(filter);

            } catch (Throwable t) {
                throw t;
            }
    }
}
