// Stand-in for the host application's AsktextAlert: asks for one line of text; here on the console.
package io.miraria.app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Optional;

public class AsktextAlert {

    /** The typed text; empty when nothing is typed or the input ends. */
    public static Optional<String> query(String prompt, String value) {
        System.err.print(prompt + (value != null ? " [" + value + "]" : "") + ": ");
        System.err.flush();
        String line;
        try {
            var console = System.console();
            line = console != null && console.isTerminal()
                    ? console.readLine()
                    : new BufferedReader(new InputStreamReader(System.in)).readLine();
        } catch (IOException e) {
            line = null;
        }
        if (line == null || line.isBlank()) {
            return Optional.ofNullable(value);
        }
        return Optional.of(line.strip());
    }
}
