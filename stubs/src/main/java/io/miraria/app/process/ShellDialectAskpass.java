// Stand-in for the host application's ShellDialectAskpass: a dialect's elevation (sudo/askpass) support.
package io.miraria.app.process;

import java.util.List;
import java.util.UUID;

public interface ShellDialectAskpass {

    String prepareStderrPassthroughContent(UUID requestId, String prompt);

    String prepareFixedContent(ShellControl sc, String fileBase, List<String> secrets);

    String elevateDumbCommand(
            ShellControl sc,
            UUID requestId,
            ElevationHandler handler,
            CountDown countDown,
            String prefix,
            String user,
            CommandConfiguration command);

    String elevateTerminalCommandWithPreparedAskpass(
            ShellControl sc, ElevationHandler handler, String command, String prefix, String user);
}
