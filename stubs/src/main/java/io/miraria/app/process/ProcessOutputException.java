// Stand-in for the host application's ProcessOutputException: a command exited with a non-zero code.
package io.miraria.app.process;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class ProcessOutputException extends Exception {

    private final long exitCode;
    private final String output;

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
}
