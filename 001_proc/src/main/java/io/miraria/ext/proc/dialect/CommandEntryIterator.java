package io.miraria.ext.proc.dialect;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.process.CommandControl;
import io.miraria.app.util.ThreadHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import lombok.SneakyThrows;

/**
 * A reader thread passes entries to the consumer one at a time. slotFree (one permit) lets it
 * place an entry in current, and entryReady tells the consumer one is there. A null current marks
 * the end. The lock keeps readLine and close from overlapping.
 */
public final class CommandEntryIterator implements Closeable, Iterator {
    private final CommandControl control;
    private final BufferedReader reader;
    private final Semaphore entryReady = new Semaphore(0);
    private final Semaphore slotFree = new Semaphore(1);
    private final Semaphore lock = new Semaphore(1);
    private boolean finished;
    private FileEntry current;

    public CommandEntryIterator(CommandControl control, Function<String, FileEntry> toEntry, int skip) {
        this.control = control;
        this.reader = new BufferedReader(new InputStreamReader(control.startExternalStdout(), control.getCharset()));

        // Command to raw entries
        ThreadHelper.runFailableAsync(() -> {
            try {
                // Skip potential status lines, that could still be printed in the beginning
                for (int i = 0; i < skip; i++) {
                    reader.readLine();
                }

                while (true) {
                    // First grab lock to ensure that the control is still running and not closed
                    lock.acquire();
                    if (finished) {
                        lock.release();
                        break;
                    }

                    String line;
                    try {
                        line = reader.readLine();
                    } finally {
                        lock.release();
                    }
                    // At the end of output, wait until the consumer has taken the previous entry
                    // before publishing null, so that entry is not overwritten.
                    if (line == null) {
                        slotFree.acquire();
                        current = null;
                        break;
                    }

                    // In some cases the filter handles interruption errors by itself
                    // This means that interruptions can be ignored in these cases
                    // Therefore, don't allow an interrupt at this point
                    var e = toEntry.apply(line);
                    // Lines mapped to null are dropped without publishing anything.
                    if (e == null) {
                        continue;
                    }

                    // Again, this might just get interrupted
                    slotFree.acquire();
                    current = e;
                    entryReady.release();
                }
            } catch (InterruptedException ignored) {
            } catch (Exception exception) {
                // We want to ensure that our common invariants are met, so handle potential errors here
                slotFree.acquire();
                current = null;
                // Reads and discards the rest of the output so the process is not left blocked
                // writing to its stdout.
                reader.transferTo(Writer.nullWriter());
                throw exception;
            } finally {
                finished = true;
                // This extra permit wakes a blocked hasNext or nextEntry, which then sees the
                // final null.
                entryReady.release();
            }
        });
    }

    @Override
    @SneakyThrows
    public boolean hasNext() {
        // Takes the permit and puts it back, so this only peeks. It blocks until an entry or the
        // end has been published.
        entryReady.acquire();
        boolean present = current != null;
        entryReady.release();
        return present;
    }

    @Override
    public Object next() {
        return nextEntry();
    }

    @SneakyThrows
    public FileEntry nextEntry() {
        entryReady.acquire();
        FileEntry result = current;
        // Frees the slot so the reader thread can publish the next entry. After the end, the
        // result is null.
        slotFree.release();
        return result;
    }

    @Override
    @SneakyThrows
    public void close() {
        // Holding the lock means the reader thread is never inside readLine while the reader is
        // drained and closed. finished then stops its loop at the next check.
        lock.acquire();

        // If we're going to close this, we will write all remaining content to null, if the process is still
        // running
        if (!finished && control.isRunning(true)) {
            reader.transferTo(Writer.nullWriter());
        }
        reader.close();
        finished = true;
        lock.release();
        slotFree.release();
    }
}
