// Stand-in for the host application's AsktextAlert: asks for a line of text; here on the console.
package io.miraria.app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Optional;

public final class AsktextAlert {

    private AsktextAlert() {}

    /** The typed line; empty when nothing is typed or the input ends. The prefill is offered on an empty line. */
    public static Optional<String> query(String prompt, String prefill) {
        System.err.print(prompt + (prefill != null ? " [" + prefill + "]" : "") + ": ");
        try {
            var line = new BufferedReader(new InputStreamReader(System.in)).readLine();
            if (line == null) {
                return Optional.empty();
            }
            return Optional.ofNullable(line.isBlank() ? prefill : line.strip());
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
