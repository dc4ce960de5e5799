/*
 * Wraps a process's raw output stream and hands out only the bytes between a start marker and an
 * end marker. read pulls bytes into a small ring buffer and discards everything before the start
 * marker, copying it into lineBuffer for getOutput. It then returns bytes one at a time until the
 * end marker reaches the ring's head. Every way reading stops is reported once through endCallback
 * as a ReadEndReason, and the finished, outputStarted and ended flags expose progress to other
 * code.
 */
package io.miraria.ext.proc.io;

import io.miraria.app.process.CountDown;
import io.miraria.app.process.LocalProcessInputStream;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.ProcessCommandControl;
import io.miraria.ext.proc.BaseProcessControl;
import io.miraria.ext.proc.ShellProcessControl;
import io.miraria.ext.proc.util.ProcessMatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.SneakyThrows;

public final class FilteredProcessInputStream extends InputStream {

    private final ProcessCommandControl process;
    private final LocalProcessInputStream processStream;
    private final ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(128);
    private final Consumer<ReadEndReason> endCallback;
    private final boolean filterExitUuids;
    private byte[] startMarker;
    private byte[] endMarker;
    private final CountDown startTimeout;

    @Getter
    private boolean finished;

    @Getter
    private boolean outputStarted;

    @Getter
    private boolean ended;

    private int totalRead;

    // Circular buffer for data reading
    private final int[] ringBuffer;
    /**
     * ringHead indexes the oldest buffered byte and ringSize counts the buffered bytes; read
     * stores each new byte at (ringHead + ringSize) modulo the capacity.
     */
    private int ringHead;
    private int ringSize;

    public FilteredProcessInputStream(
            ProcessCommandControl process,
            InputStream processStream,
            byte[] startMarker,
            byte[] endMarker,
            CountDown startTimeout,
            Consumer<ReadEndReason> endCallback,
            boolean filterExitUuids) {
        this.process = process;
        this.processStream = (LocalProcessInputStream) processStream;
        this.startMarker = startMarker;
        this.endMarker = endMarker;
        this.startTimeout = startTimeout;
        this.endCallback = endCallback;
        this.filterExitUuids = filterExitUuids;
        // The extra slot lets read look at the byte after the start marker; e.g. a 5-byte start
        // marker and a 3-byte end marker give a capacity of 6.
        this.ringBuffer = new int[Math.max(startMarker.length + 1, endMarker.length)];
    }

    public boolean isInputClosed() {
        return processStream.isClosed();
    }

    /**
     * Decodes lineBuffer with the parent shell's charset and cuts it before the first exit UUID
     * found, trying UUIDs in getExitUuids order and skipping nulls.
     */
    public String getOutput() {
        var charset = ((ShellProcessControl) process).getParent().getCharset();
        var out = lineBuffer.toString(charset);
        var p = ((ShellProcessControl) process).getParent();
        for (UUID exitUuid : p.getExitUuids()) {
            if (exitUuid == null) {
                continue;
            }

            var i = out.indexOf(exitUuid.toString());
            if (i != -1) {
                return out.substring(0, i);
            }
        }

        return out;
    }

    /**
     * The ended check runs under the lock, so endCallback fires at most once, whether read or
     * close reports first.
     */
    private synchronized void notifyEnd(ReadEndReason reason) {
        if (ended) {
            return;
        }

        ended = true;
        endCallback.accept(reason);
    }

    private int readFromRing() {
        int value = ringBuffer[ringHead];
        ringHead = (ringHead + 1) % ringBuffer.length;
        ringSize--;
        return value;
    }

    /**
     * Gives -1 when no byte is buffered at that offset, which read takes to mean nothing follows
     * the start marker.
     */
    private int peekRing(int offset) {
        if (offset >= ringSize) return -1;
        return ringBuffer[(ringHead + offset) % ringBuffer.length];
    }

    private boolean ringStartsWith(byte[] marker) {
        if (ringSize < marker.length) return false;
        if (ringBuffer[ringHead] != marker[0]) return false; // early exit on first byte

        for (int i = 0; i < marker.length; i++) {
            if (marker[i] != peekRing(i)) return false;
        }
        return true;
    }

    /**
     * Appends the byte, and at each newline decodes the whole buffer as UTF-8 and drops lines that
     * contain the start marker text or, with filterExitUuids, match the parent's exit marker. A
     * buffer with nothing dropped stays as is, and one with everything dropped is emptied. Others
     * are rewritten as the kept lines joined by newlines plus a trailing one, so each newline
     * refilters all pre-start output so far.
     */
    @SneakyThrows
    private void filterOutputLine(int byteRead) {
        lineBuffer.write(byteRead);
        if (byteRead == '\n') {
            var s = lineBuffer.toString(StandardCharsets.UTF_8);

            if (s.isBlank()) {
                // Fast track to skip filtering for blank lines
                return;
            }

            var split = s.lines().toList();
            var filtered = new ArrayList<String>();
            var removed = false;
            var marker = new String(startMarker, StandardCharsets.UTF_8);
            for (String line : split) {
                if (line.isBlank()) {
                    filtered.add(line);
                    continue;
                }

                var remove = (filterExitUuids && ProcessMatcher.matchesExitMarker(((ShellProcessControl) process).getParent(), line)) || line.contains(marker);
                if (!remove) {
                    filtered.add(line);
                } else {
                    removed = true;
                }
            }

            if (!removed) {
                return;
            }

            if (filtered.isEmpty()) {
                lineBuffer.reset();
                return;
            }

            var replacement = String.join("\n", filtered) + "\n";
            lineBuffer.reset();
            if (!s.isBlank()) {
                lineBuffer.write(replacement.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Each pass tops the ring up to start marker length + 1 before output starts, or to end marker
     * length after it. It then consumes the start marker, drops one pre-start byte, reports the
     * end marker, or returns the oldest buffered byte, so output trails input by the end marker's
     * length.
     */
    @Override
    @SneakyThrows
    public int read() {
        while (true) {
            if (ended) {
                return -1;
            }

            if (finished) {
                return -1;
            }

            try {
                // Keep reading bytes until we have enough to check for the marker
                int index = (ringHead + ringSize) % ringBuffer.length;
                var refreshTimer = System.currentTimeMillis();
                // Cleared when reading stops because of a timeout, a broken process or a closed stream
                var readSuccessful = true;
                while ((!outputStarted
                                                ? ringSize < startMarker.length + 1
                                                : ringSize < endMarker.length)
                        && !ended) {
                    // Prevent output cancels from exit code function if the process died
                    var now = System.currentTimeMillis();
                    // The running state is refreshed at most once per second, so a dead process is
                    // noticed without a refresh on every byte.
                    if (now - refreshTimer > 1000) {
                        process.refreshRunningState();
                        refreshTimer = now;
                    }

                    if (!((BaseProcessControl) process).isRunning(false)) {
                        break;
                    }

                    // The start timeout only counts down while waiting for the start marker.
                    if (!outputStarted && !startTimeout.countDown()) {
                        readSuccessful = false;
                        break;
                    }

                    if (process.getState() == ProcessCommandControl.ProcessState.BROKEN) {
                        readSuccessful = false;
                        break;
                    }

                    if (processStream.isClosed()) {
                        readSuccessful = false;
                        break;
                    }

                    // We block if we don't have enough bytes unless for the last byte
                    // If this is for the last byte, we might have the whole message already received
                    if (!processStream.bufferedAvailable() && processStream.available() == 0) {
                        ThreadHelper.sleep(1);
                        continue;
                    }

                    var readByte = processStream.read();
                    if (readByte == -1) {
                        break;
                    }

                    ringBuffer[index] = readByte;
                    index = (index + 1) % ringBuffer.length;
                    ringSize++;
                    totalRead++;

                    if (!outputStarted) {
                        filterOutputLine(readByte);
                    }
                }

                if (processStream.isClosed()) {
                    notifyEnd(ReadEndReason.EXTERNAL_CLOSE);
                    return -1;
                }

                // We didn't read anything, so the stream has ended prematurely
                if (readSuccessful && ringSize == 0) {
                    // With bytes still buffered, a stopped process or end of input falls through
                    // here, and the remaining bytes are drained below.
                    notifyEnd(ReadEndReason.INPUT_ENDED_PREMATURELY);
                    return -1;
                }

                // We did not encounter the start marker in time
                if (!readSuccessful) {
                    // A BROKEN process also clears readSuccessful and is reported here as
                    // START_TIMEOUT.
                    notifyEnd(ReadEndReason.START_TIMEOUT);
                    return -1;
                }
            } catch (IOException e) {
                processStream.close();
                notifyEnd(ReadEndReason.EXCEPTION);
                throw e;
            }

            if (outputStarted) {
                if (!finished) {
                    // Check if buffered data contains end marker
                    if (ringStartsWith(endMarker)) {
                        finished = true;
                        ringHead = 0;
                        ringSize = 0;
                        notifyEnd(ReadEndReason.NORMAL_FINISH);
                        return -1;
                    }

                    return readFromRing();
                }
                return -1;
            } else {
                if (ringStartsWith(startMarker)) {
                    // Example with the 4-byte marker MARK: the ring holds MARKx and c is x, so the
                    // head skips the marker and ringSize 1 makes x the first output byte. If c is
                    // a newline, a carriage return or absent, the ring is cleared instead.
                    var c = peekRing(startMarker.length);
                    if (c != '\n' && c == '\r') {
                        // After a carriage return, one more byte is read straight from the process
                        // stream into the line filter, bypassing the ring.
                        filterOutputLine(processStream.read());
                    }
                    if (c != '\n' && c != '\r' && c != -1) {
                        ringHead = (ringHead + startMarker.length) % ringBuffer.length;
                        ringSize = 1;
                    } else {
                        ringHead = 0;
                        ringSize = 0;
                    }
                    outputStarted = true;
                    continue;
                }

                var out = readFromRing();
                if (out == '\n') {
                    // Break if a line matches the root shell exit code function output
                    // This means the root shell died
                    var parent = ((ShellProcessControl) process).getParent();
                    var s = lineBuffer.toString();
                    // An exit UUID in the collected pre-start text means the parent shell printed
                    // its exit output, so reading stops with PARENT_DIED and outputStarted and
                    // finished are both set.
                    var matches = parent.getExitUuids().stream().anyMatch(uuid -> uuid != null && s.contains(uuid.toString()));
                    if (matches) {
                        outputStarted = true;
                        finished = true;
                        notifyEnd(ReadEndReason.PARENT_DIED);
                        return -1;
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        processStream.close();
        notifyEnd(ReadEndReason.EXTERNAL_CLOSE);
    }

    /**
     * One value per way reading stops: the start wait expired or the process broke, nothing was
     * buffered at end of input, the stream was closed, the end marker was seen, an IOException
     * occurred, or the parent shell's exit was seen.
     */
    public static enum ReadEndReason {
        START_TIMEOUT,
        INPUT_ENDED_PREMATURELY,
        EXTERNAL_CLOSE,
        NORMAL_FINISH,
        EXCEPTION,
        PARENT_DIED
    }
}
