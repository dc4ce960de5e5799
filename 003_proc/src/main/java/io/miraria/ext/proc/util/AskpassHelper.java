/*
 * Creates shell scripts that call this installation's CLI with the askpass subcommand, passing the
 * beacon server port, a request id and an optional entry id, so that password prompts from
 * external programs reach the running application. createScript chooses the dialect the script is
 * written in and the shell used to build it. The other helpers supply the script body or set the
 * environment variables for an askpass call.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import lombok.SneakyThrows;

import java.util.UUID;

public final class AskpassHelper {

    private static FilePath getCliPath() {
        return FilePath.of(AppInstallation.ofCurrent().getCliExecutablePath());
    }

    @SneakyThrows
    public static FilePath createScript(ShellControl sc, FailableFunction<ShellControl, String, Exception> s) {
        var dialect = sc.getShellDialect();
        // PowerShell is replaced by a plain shell for the generated script
        if (ShellDialects.isPowershell(sc)) {
            dialect = sc.getOsType() == OsType.WINDOWS ? ShellDialects.CMD : ShellDialects.SH;
        }
        // When the dialect was switched, a sub-shell of that dialect is started so the content
        // function quotes for the shell that will run the script. try-with-resources closes that
        // sub-shell once the script file exists.
        if (dialect != sc.getShellDialect()) {
            try (var sub = sc.subShell(dialect).start()) {
                return ScriptHelper.createExecScript(sub, s.apply(sub));
            }
        } else {
            return ScriptHelper.createExecScript(sc, s.apply(sc));
        }
    }

    public static FilePath createAskpassScript(ShellControl sc, UUID reqId, UUID entryId, String name) {
        return createScript(sc, shellControl -> {
            var content = buildAskpassCommand(shellControl, reqId, entryId, name);
            // nullStdin wraps the command for the target dialect so that it runs with no input on
            // standard input.
            var wrapped = shellControl.getShellDialect().nullStdin(content);
            return wrapped;
        });
    }

    public static FilePath createPassthroughScript(ShellControl sc, UUID reqId, String prompt) {
        return createScript(sc, shellControl -> {
            var content = shellControl
                    .getShellDialect()
                    .prepareScriptContent(
                            shellControl,
                            shellControl.getShellDialect().getAskpass().prepareStderrPassthroughContent(reqId, prompt));
            return content;
        });
    }

    /**
     * Each key in keys, for example an askpass variable name, gets the CLI path translated for the
     * shell that runs the command. A null name or entryId becomes an empty string, while reqId
     * must be non-null because toString is called on it.
     */
    public static void addAskpassEnvironment(
            CommandBuilder sb, String name, UUID reqId, UUID entryId, String... keys) {
        for (var key : keys) {
            sb.environment(key, sc -> {
                return sc.getLocalSystemAccess().translateFromLocalSystemPath(getCliPath()).toString();
            });
        }

        sb.fixedEnvironment("ASKPASS_PREFIX", name != null ? name : "");
        sb.fixedEnvironment("ASKPASS_REQUEST", reqId.toString());
        sb.fixedEnvironment("ASKPASS_REF", entryId != null ? entryId.toString() : "");
        sb.fixedEnvironment("BEACON_PORT", AppBeaconServer.get().getPort() + "");
    }

    @SneakyThrows
    public static String buildAskpassCommand(ShellControl shellControl, UUID reqId, UUID entryRef, String prompt) {
        // For example, port 21721, a request id R and no entry give the command "<cli> askpass
        // --port 21721 --request R 'prompt'" followed by the dialect's catch-all variable, which
        // forwards the arguments the calling program passes to the script.
        var exec = shellControl.getLocalSystemAccess().translateFromLocalSystemPath(getCliPath());
        var sb = CommandBuilder.of().addFile(exec.toString()).add("askpass");
        sb.add("--port", "" + AppBeaconServer.get().getPort());
        if (reqId != null) {
            sb.add("--request", reqId.toString());
        }
        if (entryRef != null) {
            sb.add("--id", entryRef.toString());
        }
        sb.addQuoted(prompt).add(shellControl.getShellDialect().getCatchAllVariable());
        return sb.buildFull(shellControl);
    }
}
