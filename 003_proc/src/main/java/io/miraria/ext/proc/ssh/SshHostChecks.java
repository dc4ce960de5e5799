/*
 * Probes SSH support. canScanHost runs ssh-keyscan through the given parent shell, and
 * hasSshProgram asks the shell's view whether an ssh program can be found.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

public final class SshHostChecks {

    public static boolean canScanHost(ShellControl parent, String host, int port) {
        try (var sc = parent.command(CommandBuilder.of()
                        .add("ssh-keyscan", "-p", port + "")
                        .addQuoted(host))
                .start()) {
            var err = sc.readStdoutAndStderr();
            var stdout = err[0];
            var stderr = err[1];

            var exitCode = sc.getExitCode();
            // A scan fails only on a non-zero exit with no key output and no "unsupported KEX
            // method" in stderr. Exit 1 with "Connection refused" gives false, but the KEX error
            // alone still gives true.
            if (exitCode != 0 && stdout.isEmpty() && !stderr.contains("unsupported KEX method")) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasSshProgram(ShellControl sc) {
        return sc.view().findProgram("ssh").isPresent();
    }
}
