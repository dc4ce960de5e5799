// Stand-in for the host application's TerminalLaunch: opens a command in a terminal; here it runs in the current terminal.
package io.miraria.app.terminal;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellScript;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStoreEntry;

import lombok.Builder;

@Builder
public final class TerminalLaunch {

    private final DataStoreEntry entry;
    private final String title;
    private final boolean alwaysKeepOpen;
    private final CommandControl command;
    /** A script for the local shell, used instead of a command. */
    private final ShellScript localScript;
    /** Whether the session is logged (when logging is on); nothing is logged here. */
    private final boolean logIfEnabled;
    /** Whether a tab of an open terminal window is preferred; here it is the current terminal. */
    private final boolean preferTabs;

    /**
     * Lets the command's shell prepare the terminal open command (which enters that shell and runs the
     * command) and runs it with the local shell, attached to this process's terminal. Returns its exit code.
     */
    public static class TerminalLaunchBuilder {

        @lombok.SneakyThrows
        public int launch() {
            return build().run();
        }
    }

    private int run() throws Exception {
        if (command == null && localScript != null) {
            var local = ProcessControlProvider.get().getEffectiveLocalDialect();
            return new ProcessBuilder(local.getExecutableName(), "-c", localScript.getValue())
                    .inheritIO().start().waitFor();
        }
        var sc = command.getParent();
        var toRun = command.getTerminalCommand().buildFull(sc);
        var open = sc.prepareIntermediateTerminalOpen(
                TerminalInitFunction.fixed(toRun),
                new TerminalInitScriptConfig(TerminalInitFunction.none()),
                WorkingDirectoryFunction.none());
        var local = ProcessControlProvider.get().getEffectiveLocalDialect();
        var p = new ProcessBuilder(local.getExecutableName(), "-c", open).inheritIO().start();
        var code = p.waitFor();
        if (alwaysKeepOpen && code != 0) {
            System.err.println((title != null ? title : entry != null ? entry.getName() : "Session")
                    + " ended with exit code " + code);
        }
        return code;
    }
}
