// Stand-in for the host application's LocalShell: a shared, started shell on this machine.
package io.miraria.app.process;

import io.miraria.app.ext.ProcessControlProvider;

public final class LocalShell {

    private static ShellControl shell;
    private static ShellControl powershell;

    private LocalShell() {}

    /** The shared local shell, started again when it has been closed. */
    public static synchronized ShellControl getShell() {
        if (shell == null || !shell.isRunning(true)) {
            shell = ProcessControlProvider.get().createLocalProcessControl(true).start();
        }
        return shell;
    }

    /** A PowerShell sub shell of the local shell; empty where there is no PowerShell (off Windows). */
    public static synchronized java.util.Optional<ShellControl> getLocalPowershell() {
        if (io.miraria.core.OsType.ofLocal() != io.miraria.core.OsType.WINDOWS || ShellDialects.POWERSHELL == null) {
            return java.util.Optional.empty();
        }
        if (powershell == null || !powershell.isRunning(true)) {
            powershell = getShell().subShell(ShellDialects.POWERSHELL).start();
        }
        return java.util.Optional.of(powershell);
    }
}
