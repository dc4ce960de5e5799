// Stand-in for the host application's ShellTerminalInitCommand: a snippet added to a terminal's init script.
package io.miraria.app.process;

import java.util.Optional;

public interface ShellTerminalInitCommand {

    Optional<String> terminalContent(ShellControl shellControl);

    boolean canPotentiallyRunInDialect(ShellDialect dialect);
}
