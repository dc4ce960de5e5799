/*
 * Builds shell command strings that run a command through sudo, either with no password source or
 * with an askpass helper named in SUDO_ASKPASS. buildElevatedCommand chooses between the
 * environment-based variant and the script-file variant. The script-file and askpass variants
 * share buildAskpassFallbackCommand, which chains a cleanup-and-run attempt with a fallback. Every
 * builder first asks the shell's sudo cache for the executable and fails with an expected error
 * when none is known.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.util.ScriptHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;

import java.util.UUID;

public final class SudoCommands {
    /**
     * Turns an empty cache lookup into an expected IllegalStateException, so a missing sudo shows
     * up as a user-facing problem.
     */
    private static FilePath requireSudoExecutable(ShellControl parent) {
        return parent.getSudoCache()
                .getSudoExecutable()
                .orElseThrow(() -> ErrorEventFactory.expected(
                        new IllegalStateException("Sudo is not installed on the system but required for elevation")));
    }

    private static String buildAskpassCleanupCommand(
            ShellControl parent,
            String elevationUser,
            FilePath passwordScriptPath,
            boolean uniquePasswordScriptName,
            String sudoCommand) {
        var dialect = parent.getShellDialect();
        // The trailing * removes every file whose name starts with the script's base name, not
        // just the script itself.
        var deleteScript = "rm -f \"" + passwordScriptPath.getBaseName() + "\"*";
        // Inside the elevated shell the askpass script is deleted first. Then, only when switching
        // to a named user, the shell changes to / with errors discarded, runs the command and
        // exits normally.
        var exec = dialect.executeCommandWithShell(deleteScript + dialect.getConcatenationOperator()
                + (elevationUser != null ? (("cd /" + " 2> /dev/null") + dialect.getConcatenationOperator()) : "")
                + sudoCommand + dialect.getConcatenationOperator()
                + dialect.getNormalExitCommand());

        var b = CommandBuilder.of()
                .addFile(requireSudoExecutable(parent))
                .addIf(uniquePasswordScriptName, "-k");
        if (elevationUser != null) {
            b.add("-u").addLiteral(elevationUser);
        }
        // -A makes sudo take the password from the program in SUDO_ASKPASS, and -- keeps the shell
        // invocation from being read as sudo options.
        b.add("-A", "--", exec)
                .fixedEnvironment("SUDO_ASKPASS", passwordScriptPath.toString());
        return b.buildFull(parent);
    }

    private static String buildAskpassFallbackCommand(
            ShellControl parent,
            String elevationUser,
            FilePath passwordScriptPath,
            boolean uniquePasswordScriptName,
            CommandConfiguration sudoCommand) {
        var shellDialect = parent.getShellDialect();

        // Exits with the specific code 164 instead of running the actual command
        var executeSudoExpectSpecific =
                shellDialect.executeCommandWithShell(sudoCommand.withRawCommand("$(exit 164)").fullCommand(parent));

        // Only reached when the sudo invocation failed
        var deleteScript = "rm -f \"" + passwordScriptPath.getBaseName() + "\"*";
        // Joined with ";" so the fallback runs even if the deletion fails, in a shell of its own so that "||" takes both.
        var fallback = shellDialect.executeCommandWithShell(deleteScript + ";" + executeSudoExpectSpecific);

        // The result has the shape <sudo -A cleanup-and-run> || <shell: rm script ; sudo-config
        // with raw $(exit 164)>. When the first attempt fails, the caller sees the status of the
        // fallback shell, which its last part sets.
        return buildAskpassCleanupCommand(
                        parent, elevationUser, passwordScriptPath, uniquePasswordScriptName, sudoCommand.fullCommand(parent))
                + " || "
                + fallback;
    }

    public static String buildSudoCommand(ShellControl parent, String elevationUser, String baseCommand) {
        var shellDialect = parent.getShellDialect();
        // No askpass option or environment is set here. The cd / step and the -u switch apply only
        // when elevationUser is non-null.
        var sudoCommand = shellDialect.executeCommandWithShell(
                (elevationUser != null ? (("cd /" + " 2> /dev/null") + shellDialect.getConcatenationOperator()) : "")
                        + baseCommand
                        + shellDialect.getConcatenationOperator()
                        + shellDialect.getNormalExitCommand());
        var b = CommandBuilder.of()
                .addFile(requireSudoExecutable(parent));
        if (elevationUser != null) {
            b.add("-u").addLiteral(elevationUser);
        }
        b.add(sudoCommand);
        return b.buildFull(parent);
    }

    public static String buildSudoConfigCommand(
            ShellControl parent,
            String elevationUser,
            String effectivePrompt,
            CommandConfiguration command,
            UUID requestId) {
        var secret = parent.getElevationHandler().getSecretRef();
        // The askpass script is written for this request and refers to the elevation secret by its
        // id. The fallback chain deletes it afterwards.
        var path = AskpassHelper.createAskpassScript(parent, requestId, secret.getSecretId(), effectivePrompt);
        return buildAskpassFallbackCommand(parent, elevationUser, path, false, command);
    }

    public static String buildSudoScriptCommand(
            ShellControl parent,
            String elevationUser,
            String effectivePrompt,
            String command,
            UUID requestId
    ) {
        var dialect = parent.getShellDialect();
        // Wraps the command so that its shell ends with the dialect's normal exit. Unlike
        // buildSudoCommand, no cd / is added.
        command = dialect.executeCommandWithShell(command + dialect.getConcatenationOperator() + dialect.getNormalExitCommand());
        var b = CommandBuilder.of()
                .addFile(requireSudoExecutable(parent))
                .add("-A");
        if (elevationUser != null) {
            b.add("-u").addLiteral(elevationUser);
        }
        b.add("--", command);

        // The askpass settings for SUDO_ASKPASS are attached to the builder here, so unlike the
        // other variants no script path is created or passed.
        AskpassHelper.addAskpassEnvironment(b, effectivePrompt, requestId, null, "SUDO_ASKPASS");
        return b.buildFull(parent);
    }

    public static String buildElevatedCommand(
            ShellControl parent,
            String elevationUser,
            String prompt,
            CommandConfiguration command,
            UUID requestId
    ) {
        // On macOS the prompt is tagged: "Password" becomes "Password [sudo]" and null becomes
        // "[sudo]". Other systems pass the prompt unchanged, including null.
        var effectivePrompt = parent.getOsType() == OsType.MACOS ? prompt != null ? prompt + " [sudo]" : "[sudo]" : prompt;
        // If the local side supports an executable environment, the askpass goes through the
        // environment; otherwise a script file is created first.
        if (parent.getLocalSystemAccess().supportsExecutableEnvironment()) {
            return buildSudoScriptCommand(parent, elevationUser, effectivePrompt, command.fullCommand(parent), requestId);
        } else {
            return buildSudoConfigCommand(parent, elevationUser, effectivePrompt, command, requestId);
        }
    }

    public static String buildAskpassCommand(
            CommandConfiguration sudoCommand, ShellControl parent, UUID requestId, String user, String prompt) {
        return buildAskpassFallbackCommand(
                parent,
                user,
                AskpassHelper.createStderrPassthroughScript(parent, requestId, prompt),
                false,
                sudoCommand);
    }

    public static String buildTerminalAskpassCommand(
            CommandConfiguration sudoCommand, ShellControl parent, String user, SecretValue password) {
        return buildAskpassFallbackCommand(
                parent,
                user,
                ScriptHelper.createTerminalPreparedAskpassScript(password, parent, true),
                true,
                sudoCommand);
    }
}
