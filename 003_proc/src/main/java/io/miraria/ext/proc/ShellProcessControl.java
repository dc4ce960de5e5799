/*
 * Runs one command through a parent shell and offers several ways to consume it. The fluent
 * `with…`, `sensitive`, `notComplex` and `elevated` methods only store settings in fields and
 * return `this`, so they must be called before the process starts. Each read method starts the
 * process and drains stdout and stderr on two background tasks joined by a latch. It then passes
 * the captured text to `checkExitStatus`, which turns a nonzero exit into a converted
 * `ProcessOutputException`. The external stream methods instead hold the parent's lock and hand
 * out one live stream until the caller closes it.
 */
package io.miraria.ext.proc;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ProcessExceptionConverter;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import lombok.Getter;
import lombok.SneakyThrows;

public abstract class ShellProcessControl extends BaseProcessControl implements CommandControl {

    /**
     * The parent supplies the lock shared with other users of the shell, the terminal state that
     * says whether stderr is separate, and the shell dialect.
     */
    @Getter
    protected final ShellControl parent;

    @Getter
    protected final CommandBuilder terminalCommand;

    protected final CommandBuilder command;
    protected ElevationFunction elevation = ElevationFunction.none();
    /**
     * `getExitCode` returns this field once the process is no longer running. Until something
     * assigns it, a finished run reports this nonzero value, and `checkExitStatus` treats that as
     * a failure.
     */
    protected long exitCode = 160L;
    protected String description;
    protected String extraOutput;
    /**
     * Boxed on purpose so that null can mean not yet decided; `notComplex` only ever sets false.
     */
    protected Boolean complex;
    protected FilePath workingDirectory;
    protected boolean redacted;
    protected Duration startTimeout = Duration.ofMillis(5_000);
    protected Duration exitTimeout = Duration.ofMillis(5_000);
    protected Function<String, String> errorFormatter = Function.identity();

    public ShellProcessControl(ShellControl parent, CommandBuilder command, CommandBuilder terminalCommand) {
        this.parent = parent;
        this.command = command;
        this.terminalCommand = terminalCommand;
    }

    @Override
    public CommandControl sensitive() {
        // Output is hidden unless both developer preferences are on. Once set, `redacted` stops
        // stdout and stderr from being traced, and it cuts the output attached to failures.
        var show = AppPrefs.get().developerMode().getValue()
                && AppPrefs.get().developerShowSensitiveCommands().getValue();
        if (!show) {
            redacted = true;
        }
        return this;
    }

    @Override
    public CommandControl withErrorFormatter(Function<String, String> formatter) {
        this.errorFormatter = formatter;
        return this;
    }

    public CommandControl notComplex() {
        this.complex = false;
        return this;
    }

    @Override
    public CommandControl withWorkingDirectory(FilePath directory) {
        this.workingDirectory = directory;
        return this;
    }

    @Override
    public InputStream startExternalStdout() {
        start();
        getParent().getLock().lock();
        var stderr = new AtomicReference<>("");
        // Stderr is drained in the background so the process cannot block on a full stderr pipe
        // while the caller reads stdout.
        ThreadHelper.runFailableAsync(() -> {
            captureStderr(stderr);
        });
        var closed = new AtomicBoolean();
        var stdout = new FilterInputStream(getStdout()) {
            @Override
            public void close() {
                // The flag makes a second close a no-op, so the lock is released and the exit
                // status checked only once.
                if (closed.getAndSet(true)) {
                    return;
                }

                getParent().getLock().unlock();
                ShellProcessControl.this.close();
                // Stdout was consumed by the caller, so only stderr is available to describe a
                // failure.
                checkExitStatus(null, stderr.get());
            }
        };
        return stdout;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public OutputStream startExternalStdin() {
        start();
        getParent().getLock().lock();
        var stderr = new AtomicReference<>("");
        // Runs after each background reader finishes, so it runs twice. On a failed exit it closes
        // stdin, so that later writes by the caller fail instead of going to a dead process.
        var check = (Runnable) () -> {
            waitFor();
            try {
                checkExitStatus(null, stderr.get());
            } catch (Throwable t) {
                try {
                    getStdin().close();
                } catch (IOException e) {
                }
            }
        };
        ThreadHelper.runFailableAsync(() ->  {
            // Stdout must still be read to the end so the process never blocks writing to it. The
            // text is only traced, never returned.
            var read = new String(getStdout().readAllBytes(), getCharset());
            TrackEvent.withTrace("Discarding stdout")
                    .tag("output", read)
                    .handle();
            check.run();
        });
        ThreadHelper.runFailableAsync(() -> {
            captureStderr(stderr);
            check.run();
        });
        // Wait briefly before handing out stdin
        ThreadHelper.sleep(100);
        var closed = new AtomicBoolean();
        var stdin = new FilterOutputStream(getStdin()) {

            @Override
            public void close() {
                if (closed.getAndSet(true)) {
                    return;
                }

                getParent().getLock().unlock();
                ShellProcessControl.this.close();
                checkExitStatus(null, stderr.get());
            }
        };
        return stdin;
    }

    public void setExitTimeout(Duration timeout) {
        exitTimeout = timeout;
    }

    public void setStartTimeout(Duration timeout) {
        startTimeout = timeout;
    }

    @Override
    public CommandControl withCustomCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    @Override
    public long getExitCode() {
        // Blocks until the process finishes, so calling this on a running command waits for it.
        if (running) {
            waitFor();
        }
        return exitCode;
    }

    @Override
    public CommandControl elevated(ElevationFunction function) {
        elevation = function;
        return this;
    }

    @SneakyThrows
    @Override
    public String[] readStdoutAndStderr() {
        // Try-with-resources closes the control once both streams are read. Unlike the other read
        // methods, this one returns both outputs without checking the exit status.
        try (var c = start()) {
            var latch = new CountDownLatch(2);
            var stdout = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    captureStdout(stdout);
                } finally {
                    latch.countDown();
                }
            });
            var stderr = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    captureStderr(stderr);
                } finally {
                    latch.countDown();
                }
            });
            // The latch counts down in `finally`, so a failing reader still releases the wait
            // instead of hanging it.
            latch.await();
            return new String[] {stdout.get(), stderr.get()};
        }
    }

    @SneakyThrows
    public void discardOrThrow() {
        try (var c = start()) {
            var latch = new CountDownLatch(2);
            var stdout = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    captureStdout(stdout);
                } finally {
                    latch.countDown();
                }
            });
            var stderr = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    captureStderr(stderr);
                } finally {
                    latch.countDown();
                }
            });
            latch.await();
            checkExitStatus(stdout.get(), stderr.get());
        }
    }

    @SneakyThrows
    public byte[] readRawBytesOrThrow() {
        // The bytes are returned as read, with no charset decoding or stripping, which suits
        // binary output.
        var latch = new CountDownLatch(2);
        try (var c = start()) {
            var out = new AtomicReference<byte[]>(new byte[0]);
            ThreadHelper.runFailableAsync(() -> {
                try {
                    out.set(getStdout().readAllBytes());
                } finally {
                    latch.countDown();
                }
            });
            var stderr = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    captureStderr(stderr);
                } finally {
                    latch.countDown();
                }
            });
            latch.await();
            // Stdout is passed as null because raw bytes are not text. Failures are described by
            // stderr alone.
            checkExitStatus(null, stderr.get());
            return out.get();
        }
    }

    @SneakyThrows
    @Override
    public String readStdoutOrThrow() {
        try (var c = start()) {
            var latch = new CountDownLatch(2);
            var stdout = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    captureStdout(stdout);
                } finally {
                    latch.countDown();
                }
            });
            var stderr = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    captureStderr(stderr);
                } finally {
                    latch.countDown();
                }
            });
            latch.await();
            checkExitStatus(stdout.get(), stderr.get());
            return stdout.get();
        }
    }

    @SneakyThrows
    @Override
    public Optional<String> readStdoutIfPossible() {
        try (var c = start()) {
            var latch = new CountDownLatch(2);
            var stdout = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    captureStdout(stdout);
                } finally {
                    latch.countDown();
                }
            });
            var stderr = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    captureStderr(stderr);
                } finally {
                    latch.countDown();
                }
            });
            latch.await();
            // A nonzero exit gives an empty Optional instead of an exception, and no converter or
            // formatter is applied.
            waitFor();
            return Optional.ofNullable(getExitCode() == 0 ? stdout.get() : null);
        }
    }

    @Override
    public CommandControl withExceptionConverter(ProcessExceptionConverter converter) {
        this.exceptionConverter = converter;
        return this;
    }

    public ShellDialect getShellDialect() {
        return parent.getShellDialect();
    }

    @SneakyThrows
    final void checkExitStatus(String stdout, String stderr) {
        // When `waitFor` reports false, the fixed code 161 is thrown without reading the exit
        // code.
        if (!waitFor()) {
            throw ProcessOutputException.of(getDisplayCommand(), 161L, redacted ? new String[]{"<omitted>"} : new String[]{stdout, extraOutput, stderr});
        }

        var exit = getExitCode();
        // Without separate streams, stderr is merged into stdout, so stdout is the only output
        // worth attaching.
        if (exit != 0 && !getParent().getTtyState().isHasSeparateStreams()) {
            throw exceptionConverter.convert(ProcessOutputException.of(getDisplayCommand(),exit, stdout));
        }

        if (exit != 0) {
            // `&&` binds tighter than `||`, so stderr is preferred when either extraOutput or
            // stderr has text. Example: exit 2, extraOutput null, stderr "no such file" gives
            // `{null, "no such file"}`, or `{"no such file"}` when redacted. Blank stderr and
            // blank extraOutput fall back to `{stdout}`.
            var outputData =
                    extraOutput != null && !extraOutput.isBlank() || !stderr.isBlank() ?
                            (redacted ? new String[]{stderr} : new String[]{extraOutput, stderr}) : new String[] {stdout};
            throw exceptionConverter.convert(ProcessOutputException.of(getDisplayCommand(), exit, outputData));
        }
    }

    @SneakyThrows
    private void captureStdout(AtomicReference<String> output) {
        // Reads until end of stream, so it returns only after the process closes stdout.
        var buffer = getStdout().readAllBytes();
        // Leading and trailing whitespace is stripped, so a trailing newline never reaches
        // callers.
        output.set(new String(buffer, getCharset()).strip());

        if (!redacted) {
            TrackEvent.withTrace("Read stdout")
                    .tag("output", output.get())
                    .handle();
        }
    }

    @SneakyThrows
    private void captureStderr(AtomicReference<String> error) {
        // With merged streams, the reference keeps its initial empty string, which
        // `checkExitStatus` treats as blank.
        if (!getParent().getTtyState().isHasSeparateStreams()) {
            return;
        }

        var buffer = getStderr().readAllBytes();
        var str = new String(buffer, getCharset()).strip();
        // The formatter runs after stripping, so it sees the trimmed text. Its result is what both
        // failures and traces show.
        error.set(errorFormatter.apply(str));

        if (!redacted) {
            TrackEvent.withTrace("Read stderr")
                    .tag("output", error.get())
                    .handle();
        }
    }
}
