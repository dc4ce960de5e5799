/*
 * Streams FileEntry values parsed from a command's stdout. A background thread reads lines and
 * hands entries over one at a time to callers of hasNext and next. Three semaphores coordinate the
 * handover, and close can end the stream early.
 */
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

public class FileEntryIterator implements Closeable, Iterator<FileEntry> {

    private final CommandControl control;
    private final BufferedReader stdout;

    /**
     * resultReady gets a permit when an entry or the end is published. slotFree holds the single
     * slot, so the reader waits until the previous entry has been taken. lock keeps readLine and
     * close from overlapping.
     */
    private final Semaphore resultReady = new Semaphore(0);
    private final Semaphore slotFree = new Semaphore(1);
    private final Semaphore lock = new Semaphore(1);
    private boolean finished;

    private FileEntry current;

    public FileEntryIterator(CommandControl control, Function<String, FileEntry> lineParser, int skipLines) {
        this.control = control;
        this.stdout = new BufferedReader(new InputStreamReader(control.startExternalStdout(), control.getCharset()));

        ThreadHelper.runFailableAsync(() -> {
            try {
                for (int i = 0; i < skipLines; i++) {
                    stdout.readLine();
                }

                while (true) {
                    lock.acquire();
                    if (finished) {
                        lock.release();
                        break;
                    }

                    String line;
                    try {
                        line = stdout.readLine();
                    } finally {
                        lock.release();
                    }
                    // At the end of the stream a null current marks the end, and the finally block
                    // then publishes it.
                    if (line == null) {
                        slotFree.acquire();
                        current = null;
                        break;
                    }

                    var entry = lineParser.apply(line);
                    // Lines the parser rejects with null are skipped without being handed over.
                    if (entry == null) {
                        continue;
                    }

                    slotFree.acquire();
                    current = entry;
                    resultReady.release();
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                // Discard stdout in case something went wrong
                slotFree.acquire();
                current = null;
                stdout.transferTo(Writer.nullWriter());
                throw e;
            } finally {
                finished = true;
                resultReady.release();
            }
        });
    }

    @Override
    @SneakyThrows
    public boolean hasNext() {
        // Blocks until the reader publishes, then gives the permit back, so hasNext only looks and
        // a later next receives the same entry.
        resultReady.acquire();
        var val = current != null;
        resultReady.release();
        return val;
    }

    @Override
    public FileEntry next() {
        return nextEntry();
    }

    @SneakyThrows
    public FileEntry nextEntry() {
        // Takes the published entry and frees the slot so the reader can publish the next one; the
        // end marker comes back as null.
        resultReady.acquire();
        var val = current;
        slotFree.release();
        return val;
    }

    @Override
    @SneakyThrows
    public void close() {
        lock.acquire();
        // If the reader hasn't finished and the process is still running, the rest of stdout is
        // drained before the stream is closed.
        if (!finished && control.isRunning(true)) {
            stdout.transferTo(Writer.nullWriter());
        }

        stdout.close();
        finished = true;
        lock.release();
        // Frees a slot so a reader thread waiting to hand over an entry can see the end.
        slotFree.release();
    }
}
