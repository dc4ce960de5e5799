package io.miraria.ext.proc;

import io.miraria.app.process.ShellSecurityPolicy;

/**
 * Security policy of the local shell, which always permits temporary script creation.
 */
public class LocalSecurityPolicy implements ShellSecurityPolicy {

    @Override
    public boolean permitTempScriptCreation() {
        // No condition is checked, so no shell state or setting changes the answer.
        return true;
    }
}
