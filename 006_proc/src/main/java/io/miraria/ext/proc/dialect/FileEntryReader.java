/*
 * Streams FileEntry values parsed from a command's stdout. A background thread reads lines, skips
 * the first skipLines, parses each line and hands over one entry at a time. entryConsumed,
 * starting at one permit, lets the producer publish; entryAvailable signals the consumer; and
 * readLock keeps readLine apart from close. At end of input or on error nextEntry is set to null
 * and entryAvailable is released, so hasNext then reports false.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.process.CommandControl;
import io.miraria.app.util.ThreadHelper;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

public final class FileEntryReader implements Closeable, AutoCloseable, Iterator {
    private final CommandControl command;
    private final BufferedReader reader;
    private boolean finished;

    /**
     * Starts empty; it is released once per published entry and once more in the producer's
     * finally block.
     */
    private final Semaphore entryAvailable = new Semaphore(0);
    /**
     * Starts with one permit, so the first entry can be published before any consumer asks.
     */
    private final Semaphore entryConsumed = new Semaphore(1);
    private final Semaphore readLock = new Semaphore(1);
    private FileEntry nextEntry;

    /**
     * Lines for which the parser returns null are skipped without being handed over.
     */
    public FileEntryReader(CommandControl command, Function<String, FileEntry> parser, int skipLines) {
        this.command = command;
        reader = new BufferedReader(new InputStreamReader(this.command.startExternalStdout(), command.getCharset()));
        ThreadHelper.runFailableAsync(() -> {
            try {
                for (int i = 0; i < skipLines; i++) {
                    reader.readLine();
                }
                try {
                    while (true) {
                        // finished is checked under the lock so the producer stops once close has
                        // run, and the lock around readLine keeps close from closing the reader
                        // mid-read.
                        readLock.acquire();
                        if (finished) {
                            readLock.release();
                            return;
                        }
                        String read;
                        try {
                            read = reader.readLine();
                        } finally {
                            readLock.release();
                        }
                        if (read == null) {
                            // Waits until the last entry is taken before clearing nextEntry, so an
                            // unread entry is never overwritten.
                            entryConsumed.acquire();
                            nextEntry = null;
                            return;
                        }
                        var next = parser.apply(read);
                        if (next == null) {
                            continue;
                        }

                        entryConsumed.acquire();
                        nextEntry = next;
                        entryAvailable.release();
                    }
                } catch (InterruptedException ignored) {
                }
            } catch (Exception e) {
                // On failure it waits the same way, then drains the remaining output before
                // rethrowing.
                entryConsumed.acquire();
                nextEntry = null;
                reader.transferTo(Writer.nullWriter());
                throw e;
            } finally {
                // Releasing entryAvailable here wakes a blocked hasNext or takeNext, which then
                // sees nextEntry as null.
                finished = true;
                entryAvailable.release();
            }
        });
    }

    @Override
    @SneakyThrows
    public boolean hasNext() {
        // Acquires and re-releases the permit, so it blocks until an entry or the end is published
        // without consuming it.
        var has = false;
        try {
            entryAvailable.acquire();
            has = nextEntry != null;
            entryAvailable.release();
        } catch (Throwable ex) {
            throw ex;
        }

        return has;
    }

    @SneakyThrows
    public FileEntry takeNext() {
        FileEntry entry;
        try {
            entryAvailable.acquire();
            entry = nextEntry;
            entryConsumed.release();
        } catch (Throwable ex) {
            throw ex;
        }

        return entry;
    }

    @Override
    @SneakyThrows
    public void close() {
        try {
            readLock.acquire();
            // Output left in a running command is drained before closing. Releasing entryConsumed
            // unblocks a producer waiting to publish, which then sees finished.
            if (!finished && command.isRunning(true)) {
                // Skip rest of remaining data
                reader.transferTo(Writer.nullWriter());
            }
            reader.close();
            finished = true;
            readLock.release();
            entryConsumed.release();
        } catch (Throwable t) {
            throw t;
        }
    }

    @Override
    public Object next() {
        return takeNext();
    }
}
