// Stand-in for the host application's SecretQuery: a way to obtain a secret; prompt() asks on the console.
package io.miraria.app.util;

import io.miraria.core.InPlaceSecretValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public interface SecretQuery {

    SecretQueryResult query(String prompt);

    /** How long an answer may be reused; null for the default. */
    default java.time.Duration cacheDuration() {
        return null;
    }

    default boolean requiresUserInteraction() {
        return false;
    }

    /** Asks the user on the console (hidden input when a console exists). */
    static SecretQuery prompt(boolean cache) {
        return prompt -> {
            var console = System.console();
            if (console != null) {
                var pw = console.readPassword("%s: ", prompt);
                return new SecretQueryResult(pw != null ? InPlaceSecretValue.of(new String(pw)) : null);
            }
            System.err.print(prompt + ": ");
            try {
                var line = new BufferedReader(new InputStreamReader(System.in)).readLine();
                return new SecretQueryResult(line != null ? InPlaceSecretValue.of(line) : null);
            } catch (IOException e) {
                return new SecretQueryResult(null);
            }
        };
    }

    /** When elevating, the prompt says so before the inner query runs. */
    static SecretQuery confirmElevationIfNeeded(SecretQuery original, boolean needed) {
        if (!needed) {
            return original;
        }
        return prompt -> original.query(prompt + " (elevation)");
    }
}
