// Stand-in for the host application's ProcessOutputException: a command exited with a non-zero code.
package io.miraria.app.process;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
// Unchecked: callers catch it around code that declares no exceptions.
public class ProcessOutputException extends RuntimeException {

    private final long exitCode;
    private final String output;
    private String replacedOutput;

    private ProcessOutputException(String message, long exitCode, String output) {
        super(message);
        this.exitCode = exitCode;
        this.output = output;
    }

    /** The non-blank outputs, joined by blank lines, form the message. */
    public static ProcessOutputException of(String command, long exitCode, String... outputs) {
        var output = Arrays.stream(outputs)
                .filter(Objects::nonNull)
                .map(String::strip)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining("\n\n"));
        var message = "Command " + (command != null ? "'" + command + "' " : "") + "failed with exit code " + exitCode
                + (output.isEmpty() ? "" : ":\n" + output);
        return new ProcessOutputException(message, exitCode, output);
    }

    /** Swaps the text shown for this failure for another one. */
    public void replaceOutput(String output) {
        this.replacedOutput = output;
    }

    @Override
    public String getMessage() {
        return replacedOutput != null ? replacedOutput : super.getMessage();
    }

    /** A failure without a command text. */
    public static ProcessOutputException of(long exitCode, String... outputs) {
        return of(null, exitCode, outputs);
    }

    /** The same failure with a prefix put before its message and output. */
    public static ProcessOutputException withPrefix(String prefix, ProcessOutputException ex) {
        return new ProcessOutputException(prefix + ": " + ex.getMessage(), ex.getExitCode(), prefix + ": " + ex.getOutput());
    }

    /** The same failure with an explanation paragraph put before its output. */
    public static ProcessOutputException withParagraph(String paragraph, ProcessOutputException ex) {
        var output = paragraph + (ex.getOutput() == null || ex.getOutput().isEmpty() ? "" : "\n\n" + ex.getOutput());
        return new ProcessOutputException(paragraph + "\n\n" + ex.getMessage(), ex.getExitCode(), output);
    }
}
