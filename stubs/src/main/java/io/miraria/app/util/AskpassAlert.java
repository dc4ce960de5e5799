// Stand-in for the host application's AskpassAlert: the askpass prompt window; here the answer is read from the console.
package io.miraria.app.util;

import io.miraria.app.secret.SecretQueryState;
import io.miraria.core.SecretValue;

public final class AskpassAlert {

    private AskpassAlert() {}

    /** Asks once; no answer (end of input) is a cancelled query. The prefill and focus flags have no use on a console. */
    public static SecretQueryResult queryRaw(String prompt, SecretValue prefill, boolean stealFocus) {
        var r = SecretQuery.prompt(false).query(prompt);
        return r.getSecret() != null ? r : new SecretQueryResult(null, SecretQueryState.CANCELLED);
    }
}
