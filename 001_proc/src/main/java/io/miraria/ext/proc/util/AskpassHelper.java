/*
 * Creates the helper scripts and environment variables through which shell commands obtain
 * passwords. Askpass scripts call the application's CLI with its askpass subcommand and the beacon
 * server port, so the running application answers prompts. Other scripts pass stderr through or
 * return secrets fixed at creation. For a PowerShell target, the script is written from a cmd
 * subshell on Windows or an sh subshell elsewhere; that subshell is opened for the write and
 * closed afterwards.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.util.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import lombok.SneakyThrows;

public final class AskpassHelper {

    private static FilePath getCliPath() {
        // The path is local; callers translate it with the target shell's local system access
        // before use.
        return FilePath.of(AppInstallation.ofCurrent().getCliExecutablePath());
    }

    /**
     * contentFunc receives the shell the script is written from, so the content matches that
     * shell's dialect; checked exceptions from it or the subshell are rethrown undeclared by
     * SneakyThrows.
     */
    @SneakyThrows
    public static FilePath createScriptFile(
            ShellControl parent, FailableFunction<ShellControl, String, Exception> contentFunc) {
        var type = parent.getShellDialect();
        if (ShellDialects.isPowershell(parent)) {
            // For example, a PowerShell parent on Windows gets a CMD script.
            type = parent.getOsType() == OsType.WINDOWS ? ShellDialects.CMD : ShellDialects.SH;
        }

        if (type != parent.getShellDialect()) {
            // try-with-resources closes the subshell once the script exists.
            try (ShellControl sub = parent.subShell(type).start()) {
                var content = contentFunc.apply(sub);
                return ScriptHelper.createExecScript(sub, content);
            }
        } else {
            var content = contentFunc.apply(parent);
            return ScriptHelper.createExecScript(parent, content);
        }
    }

    public static FilePath createAskpassScript(ShellControl parent, UUID request, UUID id, String prefix) {
        return createScriptFile(parent, shellControl -> {
            // The command is wrapped by the dialect's nullStdin before being written.
            var cmd = AskpassHelper.buildAskpassCommand(shellControl, request, id, prefix);
            return shellControl.getShellDialect().nullStdin(cmd);
        });
    }

    public static FilePath createStderrPassthroughScript(ShellControl parent, UUID msgId, String prefix) {
        return createScriptFile(parent, shellControl -> {
            return shellControl
                    .getShellDialect()
                    .prepareScriptContent(
                            shellControl,
                            shellControl
                                    .getShellDialect()
                                    .getAskpass()
                                    .prepareStderrPassthroughContent(msgId, prefix));
        });
    }

    public static FilePath createSecretScript(SecretValue pw, ShellControl proc, boolean guiForDialogs) {
        // A null password yields a script built from an empty secret list.
        return createSecretsScript(pw != null ? List.of(pw) : List.of(), proc, guiForDialogs);
    }

    public static FilePath createSecretsScript(
            List<SecretValue> pws, ShellControl proc, boolean guiForDialogs) {
        var dialect = proc.getShellDialect();
        // When requested, PowerShell is replaced by cmd or sh
        if (guiForDialogs && ShellDialects.isPowershell(proc)) {
            dialect = proc.getOsType() == OsType.WINDOWS ? ShellDialects.CMD : ShellDialects.SH;
        }

        return writeAskpassScript(pws, proc, dialect);
    }

    @SneakyThrows
    private static FilePath writeAskpassScript(
            List<SecretValue> pws, ShellControl proc, ShellDialect shellDialect) {
        // The random name carries no extension; the dialect's ending is added when the written
        // file's path is built.
        var scriptFileName = "miraria-" + Math.abs(new Random().nextInt());

        // This extensionless path, from the outer shell's temporary directory, is what
        // prepareFixedContent receives, not the file finally written.
        var scriptFile =
                proc.getSystemTemporaryDirectory().join(scriptFileName);

        if (shellDialect != proc.getShellDialect()) {
            // Both branches follow the same steps; this one takes the askpass content, script
            // wrapping and file ending from the switched dialect.
            try (var subShell = proc.subShell(shellDialect).start()) {
                // Make sure that we are using a compatible askpass type
                var fileContent = subShell
                        .getShellDialect()
                        .getAskpass()
                        .prepareFixedContent(
                                subShell,
                                scriptFile.toString(),
                                pws.stream().map(SecretValue::getSecretValue).toList());
                var content = subShell.getShellDialect().prepareScriptContent(subShell, fileContent);

                var fullScriptFile = subShell
                        .getSystemTemporaryDirectory()
                        .join(scriptFileName + "." + subShell.getShellDialect().getScriptFileEnding());
                return ScriptHelper.createExecScriptRaw(subShell, fullScriptFile, content, false);
            }
        } else {
            var fileContent = proc.getShellDialect()
                    .getAskpass()
                    .prepareFixedContent(
                            proc, scriptFile.toString(), pws.stream().map(SecretValue::getSecretValue).toList());
            var content = proc.getShellDialect().prepareScriptContent(proc, fileContent);

            var fullScriptFile = proc.getSystemTemporaryDirectory()
                    .join(scriptFileName + "." + proc.getShellDialect().getScriptFileEnding());
            return ScriptHelper.createExecScriptRaw(proc, fullScriptFile, content, false);
        }
    }

    public static void addAskpassEnvironment(
            CommandBuilder command, String prefix, UUID request, UUID secret, String... names) {
        // Without a running beacon server nothing is added, so the command keeps its own
        // environment.
        if (AppBeaconServer.get() == null) {
            return;
        }

        for (var name : names) {
            // Each named variable is set to the CLI path, translated lazily for whichever shell
            // runs the command.
            command.environment(name, proc -> {
                return proc.getLocalSystemAccess()
                        .translateFromLocalSystemPath(getCliPath())
                        .toString();
            });
        }

        // A missing prefix, request or secret becomes an empty string rather than an absent
        // variable.
        command.fixedEnvironment("ASKPASS_PREFIX", prefix != null ? prefix : "");
        command.fixedEnvironment("ASKPASS_REQUEST", request != null ? request.toString() : "");
        command.fixedEnvironment("ASKPASS_REF", secret != null ? secret.toString() : "");
        command.fixedEnvironment("BEACON_PORT", "" + AppBeaconServer.get().getPort());
    }

    /**
     * Builds, for example, cli askpass --port 21721 --request R --id S 'message' followed by the
     * dialect's catch-all variable, so the script's arguments reach the CLI; --request and --id
     * are left out when null.
     */
    @SneakyThrows
    public static String buildAskpassCommand(ShellControl proc, UUID request, UUID secret, String message) {
        var cli = proc.getLocalSystemAccess()
                .translateFromLocalSystemPath(getCliPath())
                .toString();
        var command = CommandBuilder.of()
                .addFile(cli)
                .add("askpass")
                .add("--port")
                .add("" + AppBeaconServer.get().getPort());
        if (request != null) {
            command.add("--request").add(request.toString());
        }
        if (secret != null) {
            command.add("--id").add(secret.toString());
        }
        command.addQuoted(message).add(proc.getShellDialect().getCatchAllVariable());
        return command.buildFull(proc);
    }
}
