// Stand-in for the host application's AsktextAlert: asks for a line of text; here on the console.
package io.miraria.app.util;

import io.miraria.app.core.window.AppDialog;

import java.util.Optional;

public final class AsktextAlert {

    private AsktextAlert() {}

    /** The typed line; empty when nothing is typed or the input ends. The prefill is offered on an empty line. */
    public static Optional<String> query(String prompt, String prefill) {
        var line = AppDialog.readLine(prompt + (prefill != null ? " [" + prefill + "]" : "") + ": ", false);
        if (line == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(line.isBlank() ? prefill : line.strip());
    }
}
