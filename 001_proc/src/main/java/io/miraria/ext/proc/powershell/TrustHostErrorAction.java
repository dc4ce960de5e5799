/*
 * Error action offered for the TrustedHosts failure. Choosing it only sets the AtomicBoolean
 * shared with openShell, which reads it after handling to decide whether to add the host or
 * rethrow.
 */
package io.miraria.ext.proc.powershell;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class TrustHostErrorAction implements ErrorAction {

    private AtomicBoolean flag;

    TrustHostErrorAction(PowerShellShellControl p, AtomicBoolean flag) {
        this.flag = flag;
    }

    @Override
    public String getName() {
        return AppI18n.get("trustHost");
    }

    @Override
    public String getDescription() {
        return AppI18n.get("trustHostDescription");
    }

    @Override
    public boolean handle(ErrorEvent event) {
        flag.set(true);
        return true;
    }
}
