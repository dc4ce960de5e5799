// Stand-in for the host application's SecretQuery: a way to obtain a secret; prompt() asks on the console.
package io.miraria.app.util;

import io.miraria.core.InPlaceSecretValue;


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
            // Line by line, so that a later prompt (sudo asking again) gets the next line of piped input
            var line = io.miraria.app.core.window.AppDialog.readLine(prompt + ": ", true);
            return new SecretQueryResult(line != null ? InPlaceSecretValue.of(line) : null);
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
