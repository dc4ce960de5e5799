/*
 * An error action whose handle() sets the shared flag to true and returns true. After the event is
 * handled, the caller checks the flag; only when it is set does it run an opkssh login and retry
 * the connection. The texts are localized.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class RefreshOpenpubkeyAction implements ErrorAction {

    private AtomicBoolean accepted;

    RefreshOpenpubkeyAction(AtomicBoolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public String getName() {
        return AppI18n.get("refreshOpenpubkey");
    }

    @Override
    public String getDescription() {
        return AppI18n.get("refreshOpenpubkeyDescription");
    }

    @Override
    public boolean handle(ErrorEvent event) {
        accepted.set(true);
        return true;
    }
}
