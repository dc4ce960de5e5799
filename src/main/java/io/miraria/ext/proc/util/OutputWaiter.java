package io.miraria.ext.proc.util;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.LocalProcessInputStream;
import io.miraria.app.util.ThreadHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

/**
 * Reads a shell's output line by line until a line holds one of the markers. The shell's own
 * echo of the command that printed the marker is not taken for the marker.
 */
public final class OutputWaiter {

    /**
     * Returns the text read before the marker, or empty when the deadline passed or the stream
     * ended first. With trace set, the skipped text is traced.
     */
    @SneakyThrows
    public static Optional<String> waitFor(
            InputStream in, Charset charset, List<String> markers, String echo, long deadline, boolean trace) {
        var before = new StringBuilder();
        var line = new ByteArrayOutputStream();
        // Polls instead of blocking in read, so the deadline is checked at least once per idle
        // millisecond.
        while (System.currentTimeMillis() < deadline) {
            if (!hasInput(in)) {
                ThreadHelper.sleep(1);
                continue;
            }

            var b = in.read();
            // The stream ending before a marker counts as no marker, not as an error.
            if (b == -1) {
                return Optional.empty();
            }
            // Bytes are collected per line and decoded once, so multi-byte characters are never
            // split.
            if (b != '\n') {
                line.write(b);
                continue;
            }

            var s = line.toString(charset);
            line.reset();
            // The echoed command line contains the marker too, so a line holding the stripped echo
            // is passed over.
            var isEcho = echo != null && s.contains(echo.strip());
            var marker = markers.stream().filter(s::contains).findFirst();
            if (marker.isPresent() && !isEcho) {
                // Only the part before the marker is kept, e.g. "abc|M" with marker "M" gives
                // "abc|".
                before.append(s, 0, s.indexOf(marker.get()));
                if (trace && !before.isEmpty()) {
                    TrackEvent.withTrace("Output before marker").tag("output", before.toString()).handle();
                }
                return Optional.of(before.toString());
            }
            before.append(s).append('\n');
        }
        return Optional.empty();
    }

    static boolean hasInput(InputStream in) throws IOException {
        if (in instanceof LocalProcessInputStream l) {
            // Bytes already buffered count as input even when the process pipe itself has none.
            return l.bufferedAvailable() || l.available() > 0;
        }
        return in.available() > 0;
    }
}
