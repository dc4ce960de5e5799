/*
 * Wraps a raw command so that, when a working directory is set, the full command first changes
 * into that directory and then runs the command. If the current shell dialect says the joined line
 * needs a script, the line is written to an exec script and the dialect's command for running that
 * script is returned. withRawCommand keeps the same directory for the new command.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.util.ScriptHelper;
import io.miraria.core.FilePath;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class ElevationConfig implements CommandConfiguration {

    @NonNull
    protected final String rawCommand;

    protected final FilePath workingDirectory;

    public String rawCommand() {
        return rawCommand;
    }

    @Override
    public String fullCommand(ShellControl parent) {
        return prepareCommand(parent, rawCommand);
    }

    @Override
    public CommandConfiguration withRawCommand(String command) {
        return new ElevationConfig(command, workingDirectory);
    }

    protected String prepareCommand(ShellControl sc, String sudoCommand) {
        // Without a directory the command is returned untouched, so no cd or script is added.
        if (workingDirectory == null) {
            return sudoCommand;
        }

        var d = sc.getShellDialect();
        var cdAndSudo = d.getCdCommand(workingDirectory.toString())
                + d.getConcatenationOperator()
                + sudoCommand;
        if (sc.getShellDialect().requiresScript(cdAndSudo)) {
            var script = ScriptHelper.createExecScript(sc, cdAndSudo);
            return sc.getShellDialect().runScriptCommand(sc, script.toString());
        } else {
            return cdAndSudo;
        }
    }
}
