/*
 * Error dialog action that records, in a flag shared with PowerShellControl, that the user chose
 * to trust the target host.
 */
package io.miraria.ext.proc.pss;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class TrustHostErrorAction implements ErrorAction {

    TrustHostErrorAction(AtomicBoolean trusted) {
        this.trusted = trusted;
    }

    private AtomicBoolean trusted;

    @Override
    public String getName() {
        return AppI18n.get("trustHost");
    }

    @Override
    public String getDescription() {
        return AppI18n.get("trustHostDescription");
    }

    @Override
    public boolean handle(ErrorEvent errorEvent) {
        // Only sets the flag; the caller adds the host after handling returns.
        trusted.set(true);
        return true;
    }
}
