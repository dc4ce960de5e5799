package io.miraria.ext.proc.dialect;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ProcessExceptionConverter;

import java.util.List;

/**
 * File errors that sh commands print are the user's to fix, so they are marked as expected.
 */
public class PosixExceptionConverter implements ProcessExceptionConverter {

    /**
     * Matched anywhere in the message and case-sensitive, e.g. "cp: x: File exists" counts.
     */
    private static final List<String> EXPECTED = List.of(
            "Permission denied", "No such file or directory", "Not a directory", "Is a directory",
            "Read-only file system", "No space left on device", "File exists");

    @Override
    public Throwable convert(Throwable t) {
        var message = t.getMessage();
        // A null message is never expected; anything unmatched passes through unchanged.
        if (message != null && EXPECTED.stream().anyMatch(message::contains)) {
            return ErrorEventFactory.expected(t);
        }
        return t;
    }
}
