package io.miraria.ext.proc.util;

import io.miraria.app.ext.DataStore;
import io.miraria.app.process.ShellSecurityPolicy;

/**
 * Security policy of a shell: whether temporary scripts may be written on its system.
 */
public final class ProcSecurityPolicy implements ShellSecurityPolicy {

    /**
     * Fixed at construction; the policy does not change during the shell's life.
     */
    private final boolean permitTempScripts;

    public ProcSecurityPolicy(boolean permitTempScripts) {
        this.permitTempScripts = permitTempScripts;
    }

    /**
     * The policy for a shell opened for a store. No store restricts temporary scripts.
     */
    public static ProcSecurityPolicy forStore(DataStore store) {
        // The store is not consulted; every shell gets the permissive policy.
        return new ProcSecurityPolicy(true);
    }

    @Override
    public boolean permitTempScriptCreation() {
        return permitTempScripts;
    }
}
