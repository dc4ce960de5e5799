/*
 * Supplies, as a shared singleton, a shell snippet run when a terminal opens that prints the
 * message of the day, offered for POSIX shells only.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.ext.proc.dialect.PosixDialect;

import java.util.Optional;

public final class MotdInitCommand implements ShellTerminalInitCommand {

    private static final MotdInitCommand INSTANCE = new MotdInitCommand();

    public static MotdInitCommand getInstance() {
        return INSTANCE;
    }

    private MotdInitCommand() {}

    @Override
    public Optional<String> terminalContent(ShellControl shellControl) {
        // Runs the update-motd scripts when run-parts and their directory both exist, and
        // otherwise falls back to the dynamic file. The static /etc/motd is printed afterwards in
        // either case.
        return Optional.of("""
                           if [ -x "$(command -v run-parts)" ] && [ -d /etc/update-motd.d ]; then
                             run-parts /etc/update-motd.d/
                           elif [ -f /run/motd.dynamic ]; then
                             cat /run/motd.dynamic
                           fi

                           if [ -f /etc/motd ]; then
                             cat /etc/motd
                           fi
                           """);
    }

    @Override
    public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
        return dialect instanceof PosixDialect;
    }
}
