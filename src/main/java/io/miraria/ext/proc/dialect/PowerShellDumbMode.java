package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;

/**
 * PowerShell's progress bars would be written into the command output of a dumb session.
 */
public class PowerShellDumbMode implements ShellDumbMode {

    @Override
    public void prepareDumbInit(ShellControl sc) {
        // Set once at init, it stays in effect for the rest of the session.
        sc.writeLine("$ProgressPreference = 'SilentlyContinue'");
    }
}
