/*
 * An error action that, when handled, sets the shared flag to true and returns true. The creator
 * of the event reads the flag after handle() to decide whether to remove the old host key and
 * retry. The name and description are localized texts looked up by key.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class AcceptHostKeyAction implements ErrorAction {

    private AtomicBoolean accepted;

    AcceptHostKeyAction(AtomicBoolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public String getName() {
        return AppI18n.get("acceptHostKey");
    }

    @Override
    public String getDescription() {
        return AppI18n.get("acceptHostKeyDescription");
    }

    @Override
    public boolean handle(ErrorEvent event) {
        accepted.set(true);
        return true;
    }
}
