/*
 * Forwards bytes to the parent shell's stdin only after the process's stdout stream, and its
 * stderr stream when present, report that output has started. A byte is silently dropped if either
 * stream has ended, the process has stopped or stdout's input is closed. Only write(int) is
 * overridden, and FilterOutputStream routes array writes through it byte by byte, so every write
 * passes the gate.
 */
package io.miraria.ext.proc.io;

import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.ProcessCommandControl;
import io.miraria.ext.proc.BaseProcessControl;
import io.miraria.ext.proc.ShellProcessControl;

import java.io.FilterOutputStream;

import lombok.SneakyThrows;

public final class GatedOutputStream extends FilterOutputStream {
    private final ProcessCommandControl process;
    private boolean started;

    public GatedOutputStream(ProcessCommandControl parent) {
        super(((ShellProcessControl) parent).getParent().getStdin());
        this.process = parent;
    }

    /**
     * Counts only bytes actually forwarded.
     */
    private int bytesWritten;

    @Override
    @SneakyThrows
    public void write(int b) {
        while (!process.getStdoutStream().isOutputStarted()
                || (process.getStderrStream() != null && !process.getStderrStream().isOutputStarted())) {
            // A write that is still waiting is dropped once either stream has ended.
            if (process.getStdoutStream().isEnded()
                    || (process.getStderrStream() != null && process.getStderrStream().isEnded())) {
                return;
            }

            ThreadHelper.sleep(5);
        }

        if (!started) {
            started = true;
            // Short delay before the first byte is written
            ThreadHelper.sleep(10);
        }

        if (!((BaseProcessControl) process).isRunning(false)) {
            return;
        }

        if (process.getStdoutStream().isInputClosed()
                || process.getStdoutStream().isEnded()
                || (process.getStderrStream() != null && process.getStderrStream().isEnded())) {
            return;
        }

        super.write(b);
        bytesWritten++;
    }
}
