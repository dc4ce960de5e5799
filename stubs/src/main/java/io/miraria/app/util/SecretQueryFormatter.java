// Stand-in for the host application's SecretQueryFormatter: rewrites an askpass prompt before it is shown.
package io.miraria.app.util;

import java.util.Optional;

public interface SecretQueryFormatter {

    /** The prompt to show instead; empty to keep it. */
    Optional<String> format(String prompt);
}
