/*
 * An error action whose handle() sets the shared flag to true and returns true. After the event is
 * handled, the caller checks the flag before running the Windows permission commands on the
 * private key file. The name and description come from localized keys.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import java.util.concurrent.atomic.AtomicBoolean;

final class ModifyHostKeyPermissionsAction implements ErrorAction {

    private AtomicBoolean accepted;

    ModifyHostKeyPermissionsAction(AtomicBoolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public String getName() {
        return AppI18n.get("modifyHostKeyPermissions");
    }

    @Override
    public String getDescription() {
        return AppI18n.get("modifyHostKeyPermissionsDescription");
    }

    @Override
    public boolean handle(ErrorEvent event) {
        accepted.set(true);
        return true;
    }
}
