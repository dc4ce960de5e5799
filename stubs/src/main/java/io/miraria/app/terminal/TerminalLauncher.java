// Stand-in for the host application's TerminalLauncher: writes the init script a new terminal session runs first.
package io.miraria.app.terminal;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.util.ScriptHelper;
import io.miraria.core.FilePath;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class TerminalLauncher {

    private TerminalLauncher() {}

    /**
     * The script: the pre-init lines, a cd into the working directory, then the post-init lines; with exit, the
     * shell then exits with the last command's status instead of staying open.
     */
    public static FilePath constructTerminalInitFile(
            ShellDialect dialect,
            ShellControl sc,
            WorkingDirectoryFunction workingDirectory,
            List<String> preInit,
            List<String> postInit,
            TerminalInitScriptConfig config,
            boolean exit) {
        var lines = new ArrayList<String>(preInit);
        if (workingDirectory != null && workingDirectory.isSpecified()) {
            var dir = workingDirectory.apply(sc);
            if (dir != null) {
                lines.add(dialect.getCdCommand(dir.toString()));
            }
        }
        lines.addAll(postInit);
        if (exit) {
            // The terminal ends with the opened command instead of staying in this shell.
            lines.add(dialect.getPassthroughExitCommand());
        }
        var content = String.join(
                dialect.getNewLine().getNewLineString(),
                lines.stream().filter(Objects::nonNull).filter(s -> !s.isBlank()).toList());
        return ScriptHelper.createExecScript(dialect, sc, content);
    }
}
