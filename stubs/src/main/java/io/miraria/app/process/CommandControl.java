// Stand-in for the host application's CommandControl: one command run inside a shell session.
package io.miraria.app.process;

import io.miraria.core.FilePath;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.function.Function;

public interface CommandControl extends ProcessControl {

    /** How long to wait for the command to exit once its output is read. */
    void setExitTimeout(java.time.Duration timeout);

    @Override
    CommandControl start();

    @Override
    CommandControl withExceptionConverter(ProcessExceptionConverter converter);

    /** Waits for the command to end; false when it did not end in time. */
    boolean waitFor();

    long getExitCode();

    String getDisplayCommand();

    CommandControl sensitive();

    CommandControl elevated(ElevationFunction function);

    CommandControl withErrorFormatter(Function<String, String> formatter);

    CommandControl withWorkingDirectory(FilePath directory);

    CommandControl withCustomCharset(Charset charset);

    /** The shell the command runs in. */
    ShellControl getParent();

    /** The command as it is run when opened in a terminal. */
    CommandBuilder getTerminalCommand();

    InputStream startExternalStdout();

    OutputStream startExternalStdin();

    String[] readStdoutAndStderr();

    String readStdoutOrThrow();

    Optional<String> readStdoutIfPossible();

    /** Runs the command and throws a ProcessOutputException (or its conversion) on a non-zero exit. */
    default void execute() {
        readStdoutOrThrow();
    }

    /** Runs the command and tells whether it exited with code 0. */
    default boolean executeAndCheck() {
        readStdoutAndStderr();
        return getExitCode() == 0;
    }

    /** Runs the command, drops its output and tells whether it exited with 0. */
    default boolean discardAndCheckExit() {
        return executeAndCheck();
    }
}
