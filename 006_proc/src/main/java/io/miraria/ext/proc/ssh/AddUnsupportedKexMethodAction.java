/*
 * An error action whose handle() sets the shared flag to true and returns true. After the event is
 * handled, the caller reads the flag and, only if it is true, appends the server's offered key
 * exchange method to the store's options. The texts are localized keys.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class AddUnsupportedKexMethodAction implements ErrorAction {

    private AtomicBoolean accepted;

    AddUnsupportedKexMethodAction(AtomicBoolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public String getName() {
        return AppI18n.get("addUnsupportedKexMethod");
    }

    @Override
    public String getDescription() {
        return AppI18n.get("addUnsupportedKexMethodDescription");
    }

    @Override
    public boolean handle(ErrorEvent event) {
        accepted.set(true);
        return true;
    }
}
