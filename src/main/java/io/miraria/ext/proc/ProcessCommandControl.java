package io.miraria.ext.proc;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.LocalProcessInputStream;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.io.FilteredProcessInputStream;
import io.miraria.ext.proc.io.GatedOutputStream;
import io.miraria.ext.proc.util.ProcessMatcher;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Runs one command inside its parent shell. The command is written to the shell's input between
 * start markers and an exit marker that carries the exit code; its output is read from the
 * shell's output between these markers. The parent's lock is held from start to close.
 */
public class ProcessCommandControl extends ShellProcessControl {

    /**
     * Matches the exit code after the end marker, e.g. "EXIT0END" gives 0; only the first match on
     * the line counts.
     */
    private static final Pattern EXIT = Pattern.compile("EXIT(\\d+)END");

    @Getter
    private FilteredProcessInputStream stdoutStream;

    @Getter
    private FilteredProcessInputStream stderrStream;

    private InputStream stdout;
    private InputStream stderr;
    private OutputStream stdin;

    @Getter
    private ProcessState state = ProcessState.CREATED;

    private String displayCommand;
    /**
     * Set on the first close, so a second close does nothing.
     */
    private boolean closed;

    public ProcessCommandControl(ShellControl parent, CommandBuilder command, CommandBuilder terminalCommand) {
        super(parent, command, terminalCommand);
    }

    public ProcessCommandControl(ShellControl parent, CommandBuilder command) {
        this(parent, command, command);
    }

    @Override
    public ProcessCommandControl start() {
        // A second start returns the running command without taking the parent's lock again.
        if (running) {
            return this;
        }

        // The parent is started first; the charset, dialect and tty state read below come from it.
        parent.start();
        // Held until close or kill releases it.
        parent.getLock().lock();
        // A new id for every start, passed to the elevation request.
        uuid = UUID.randomUUID();
        // A charset set before start is kept; otherwise the parent's is used.
        if (charset == null) {
            charset = parent.getCharset();
        }

        var dialect = parent.getShellDialect();
        String text;
        try {
            text = command.buildFull(parent);
            // The display text is taken before elevation wraps the command.
            displayCommand = text;
            if (elevation.apply(parent)) {
                // A set prefix is shown in brackets, e.g. a prefix p becomes "[p]"; without one,
                // null is passed.
                var prefix = elevation.getPrefix() != null ? "[" + elevation.getPrefix() + "]" : null;
                text = parent.buildElevatedCommand(new ElevationConfig(text, null), prefix, uuid, CountDown.of(), null);
            }
        } catch (Throwable t) {
            // Released here because close returns early while the state is still CREATED and would
            // never unlock.
            parent.getLock().unlock();
            throw t;
        }

        // Only with separate streams does stderr carry its own markers; otherwise the command's
        // stderr is empty.
        var separate = parent.getTtyState().isHasSeparateStreams();
        var marked = new SubShellCommand(text, workingDirectory, separate, dialect.requiresScript(text));
        var full = marked.fullCommand(parent);

        // Each stream gets its own countdown, started now with the start timeout.
        var outTimeout = CountDown.of();
        outTimeout.start(startTimeout.toMillis());
        // Stdout is cut between the start and exit marker ids, as US-ASCII bytes; its end callback
        // then reads the exit code.
        stdoutStream = new FilteredProcessInputStream(
                this,
                parent.getStdout(),
                marked.getStartId().toString().getBytes(StandardCharsets.US_ASCII),
                marked.getExitId().toString().getBytes(StandardCharsets.US_ASCII),
                outTimeout,
                this::onStdoutEnd,
                true);
        stdout = serialized(stdoutStream);
        if (separate) {
            var errTimeout = CountDown.of();
            errTimeout.start(startTimeout.toMillis());
            stderrStream = new FilteredProcessInputStream(
                    this,
                    answeringAskpass(parent.getStderr()),
                    marked.getStartEchoId().toString().getBytes(StandardCharsets.US_ASCII),
                    marked.getEndEchoId().toString().getBytes(StandardCharsets.US_ASCII),
                    errTimeout,
                    reason -> {},
                    false);
            stderr = serialized(stderrStream);
        } else {
            stderr = InputStream.nullInputStream();
        }
        stdin = new GatedOutputStream(this);

        // From RUNNING on, close no longer returns early and releases the lock.
        running = true;
        state = ProcessState.RUNNING;
        // Writing comes last, so all readers exist before the shell can answer.
        parent.writeLine(full);
        return this;
    }

    /**
     * The exit code follows the stdout end marker on the same line.
     */
    @SneakyThrows
    private void onStdoutEnd(FilteredProcessInputStream.ReadEndReason reason) {
        // Without a normal finish there is no exit code to read; the dialect's missing code is
        // used and the command counts as broken.
        if (reason != FilteredProcessInputStream.ReadEndReason.NORMAL_FINISH) {
            exitCode = getShellDialect().assignMissingExitCode();
            state = ProcessState.BROKEN;
            return;
        }

        // The rest of the marker line is read byte by byte from the parent, up to a newline or end
        // of stream, e.g. "EXIT1END" gives exit code 1.
        var in = parent.getStdout();
        var line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        var matcher = EXIT.matcher(line.toString(StandardCharsets.US_ASCII));
        // A line without the pattern, including one cut off by end of stream, gets the missing
        // code but still counts as finished.
        exitCode = matcher.find() ? Long.parseLong(matcher.group(1)) : getShellDialect().assignMissingExitCode();
        state = ProcessState.FINISHED;
    }

    /**
     * Reads are serialized, so that a stream drained by waitFor is not read from two threads.
     */
    private static InputStream serialized(FilteredProcessInputStream in) {
        return new FilterInputStream(in) {
            @Override
            public int read() throws java.io.IOException {
                // Both read forms lock on the wrapped stream, so one monitor covers every reader.
                synchronized (in) {
                    return in.read();
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                synchronized (in) {
                    return in.read(b, off, len);
                }
            }
        };
    }

    /**
     * The parent's stderr as it is; the askpass requests of the command's elevation are answered as they pass (the
     * marker filter above reads ahead of what it hands on).
     */
    private LocalProcessInputStream answeringAskpass(LocalProcessInputStream err) {
        // Holds the bytes since the last newline, shared by all reads of this wrapper.
        var line = new ByteArrayOutputStream();
        return new LocalProcessInputStream(err) {
            @Override
            public int read() throws java.io.IOException {
                // Every byte is passed on unchanged; the line is only copied to look for prompts.
                var b = err.read();
                if (b != -1) {
                    line.write(b);
                }
                // A prompt is only checked once its line ends with a newline.
                if (b == '\n') {
                    // Decoded with the command's charset, which start sets before this stream is
                    // built.
                    ProcessMatcher.answerAskpass(parent, line.toString(charset));
                    line.reset();
                }
                return b;
            }

            @Override
            public boolean bufferedAvailable() {
                return err.bufferedAvailable();
            }

            @Override
            public boolean isClosed() {
                return err.isClosed();
            }
        };
    }

    @SneakyThrows
    @Override
    public boolean waitFor() {
        // Never started, so there is nothing to wait for.
        if (stdout == null) {
            return false;
        }

        // Input that the command still waits for may sit in the shell's input buffer.
        parent.getStdin().flush();
        // Draining both streams to their end markers is the wait; stdout goes first, since its end
        // callback sets the state and exit code.
        stdout.transferTo(OutputStream.nullOutputStream());
        stderr.transferTo(OutputStream.nullOutputStream());
        running = false;
        // True only when the exit marker was read; a broken or timed-out stream gives false.
        return state == ProcessState.FINISHED;
    }

    @Override
    public void close() {
        // A command never started took no lock; a second close is skipped.
        if (state == ProcessState.CREATED || closed) {
            return;
        }

        closed = true;
        try {
            // Output is drained before unlocking, so the next command on the parent starts after
            // this command's markers.
            waitFor();
        } finally {
            // Only the thread that holds the lock releases it.
            if (parent.getLock().isHeldByCurrentThread()) {
                parent.getLock().unlock();
            }
        }
    }

    @Override
    public void kill() {
        running = false;
        state = ProcessState.BROKEN;
        // Killing the parent ends the whole shell, not only this command.
        parent.kill();
        if (parent.getLock().isHeldByCurrentThread()) {
            parent.getLock().unlock();
        }
    }

    @Override
    public void refreshRunningState() {
        // Only a dead parent marks the command broken here.
        if (running && !parent.isRunning(true)) {
            running = false;
            state = ProcessState.BROKEN;
        }
    }

    @Override
    public InputStream getStdout() {
        return stdout;
    }

    @Override
    public InputStream getStderr() {
        return stderr;
    }

    @Override
    public OutputStream getStdin() {
        return stdin;
    }

    @Override
    public String getDisplayCommand() {
        // Before start there is no built text, so the simple form is shown.
        return displayCommand != null ? displayCommand : command.buildSimple();
    }

    public enum ProcessState {
        CREATED,
        RUNNING,
        FINISHED,
        BROKEN
    }
}
