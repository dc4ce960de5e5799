/*
 * Supplies, through one shared instance, the shell snippet a terminal runs at start to print the
 * remote host's message of the day, offered only for SSH dialects.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.ext.proc.dialect.SshShellDialect;

import java.util.Optional;

public final class SshMotdTerminalInit implements ShellTerminalInitCommand {

    private static final SshMotdTerminalInit INSTANCE = new SshMotdTerminalInit();

    public static SshMotdTerminalInit getInstance() {
        return INSTANCE;
    }

    private SshMotdTerminalInit() {}

    @Override
    public final Optional<String> terminalContent(ShellControl pc) {
        // The choice follows the original dialect rather than the current one. A fish login shell
        // gets fish syntax (test, else if, end) because it does not accept then, elif or fi.
        if (pc.getOriginalShellDialect() == ShellDialects.FISH) {
            return Optional.of("""
                               if test -x "$(command -v run-parts)" && test -d /etc/update-motd.d;
                                 run-parts /etc/update-motd.d/ 2>/dev/null
                               else if test -f /run/motd.dynamic;
                                 cat /run/motd.dynamic
                               end

                               if test -f /etc/motd;
                                 cat /etc/motd
                               end
                               """);
        }

        // Dynamic motd scripts run when both run-parts and /etc/update-motd.d exist, with their
        // errors discarded; otherwise a pre-generated /run/motd.dynamic is printed. /etc/motd is
        // printed afterwards in either case.
        return Optional.of("""
                           if [ -x "$(command -v run-parts)" ] && [ -d /etc/update-motd.d ]; then
                             run-parts /etc/update-motd.d/ 2>/dev/null
                           elif [ -f /run/motd.dynamic ]; then
                             cat /run/motd.dynamic
                           fi

                           if [ -f /etc/motd ]; then
                             cat /etc/motd
                           fi
                           """);
    }

    @Override
    public final boolean canPotentiallyRunInDialect(ShellDialect dialect) {
        return dialect instanceof SshShellDialect;
    }
}
