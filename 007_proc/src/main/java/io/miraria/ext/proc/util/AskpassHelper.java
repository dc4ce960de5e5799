/*
 * Prepares scripts and environment variables through which shell commands obtain secrets, either
 * by calling back the application's CLI askpass command over the beacon server port, or from a
 * temporary script with fixed secret values. Scripts are written through ScriptHelper in the
 * target shell's dialect. Where PowerShell is replaced by cmd on Windows or sh elsewhere, a
 * sub-shell in that dialect is opened, used for writing and closed again. addAskpassEnvironment
 * does nothing unless a beacon server is running.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ScriptHelper;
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

public final class AskpassHelper {

    private static FilePath getCliPath() {
        // This is the CLI path on the local machine; callers translate it for the target system
        // through getLocalSystemAccess.
        return FilePath.of(AppInstallation.ofCurrent().getCliExecutablePath());
    }

    public static FilePath createExecScript(
            ShellControl sc, FailableFunction<ShellControl, String, Exception> scriptProvider) {
        var shellDialect = sc.getShellDialect();
        // Here PowerShell is always avoided, unlike createSecretsScript, where the switch depends
        // on weakPowerShellPreference.
        if (ShellDialects.isPowershell(sc)) {
            shellDialect = sc.getOsType() == OsType.WINDOWS ? ShellDialects.CMD : ShellDialects.SH;
        }

        if (shellDialect != sc.getShellDialect()) {
            // The provider receives the sub-shell so the generated content matches the dialect the
            // script is written in; try-with-resources closes the sub-shell afterwards.
            try (var sub = sc.subShell(shellDialect).start()) {
                return ScriptHelper.createExecScript(sub, scriptProvider.apply(sub));
            }
        } else {
            return ScriptHelper.createExecScript(sc, scriptProvider.apply(sc));
        }
    }

    public static FilePath createAskpassScript(ShellControl sc, UUID request, UUID secret, String prefix) {
        return createExecScript(sc, shellControl -> {
            var cmd = buildAskpassCommand(shellControl, request, secret, prefix);
            // The askpass call is wrapped in the dialect's null-stdin form, so the command reads
            // no input.
            return shellControl.getShellDialect().nullStdin(cmd);
        });
    }

    public static FilePath createStderrPassthroughScript(ShellControl sc, UUID request, String prefix) {
        return createExecScript(sc, shellControl -> {
            return shellControl
                    .getShellDialect()
                    .prepareScriptContent(
                            shellControl,
                            shellControl.getShellDialect().getAskpass().prepareStderrPassthroughContent(request, prefix));
        });
    }

    public static FilePath createSecretScript(SecretValue s, ShellControl sc, boolean weakPowerShellPreference) {
        // A null secret becomes an empty list rather than a list holding null.
        return createSecretsScript(s != null ? List.of(s) : List.of(), sc, weakPowerShellPreference);
    }

    public static FilePath createSecretsScript(
            List<SecretValue> s, ShellControl sc, boolean weakPowerShellPreference) {
        var shellDialect = sc.getShellDialect();
        // Optionally fall back from powershell to cmd or sh
        if (weakPowerShellPreference && ShellDialects.isPowershell(sc)) {
            shellDialect = sc.getOsType() == OsType.WINDOWS ? ShellDialects.CMD : ShellDialects.SH;
        }
        return createSecretsScriptInDialect(s, sc, shellDialect);
    }

    private static FilePath createSecretsScriptInDialect(List<SecretValue> ss, ShellControl sc, ShellDialect sd) {
        // Random name so parallel scripts do not collide; Math.abs of Integer.MIN_VALUE stays
        // negative, which yields a name like miraria--2147483648.
        var file = "miraria-" + Math.abs(new Random().nextInt());
        var dir = sc.getSystemTemporaryDirectory();
        // secretFile, without an extension, is handed to the askpass content, while the script
        // itself is written beside it with the dialect's ending, for example miraria-123 next to
        // miraria-123.sh.
        var secretFile = dir.join(file);

        // Both branches build the same content; the sub-shell branch uses the sub-shell's dialect,
        // temporary directory and file ending instead of those of sc.
        if (sd != sc.getShellDialect()) {
            try (var sub = sc.subShell(sd).start()) {
                var content = sub.getShellDialect()
                        .getAskpass()
                        .prepareFixedContent(
                                sub, secretFile.toString(), ss.stream().map(s -> s.getSecretValue()).toList());
                content = sub.getShellDialect().prepareScriptContent(sub, content);
                var script = ScriptHelper.createExecScriptRaw(
                        sub, sub.getSystemTemporaryDirectory().join(file + "." + sub.getShellDialect().getScriptFileEnding()), content, false);
                return script;
            }
        } else {
            var content = sc.getShellDialect()
                    .getAskpass()
                    .prepareFixedContent(
                        sc, secretFile.toString(), ss.stream().map(s -> s.getSecretValue()).toList());
            content = sc.getShellDialect().prepareScriptContent(sc, content);
            var script = ScriptHelper.createExecScriptRaw(
                    sc, sc.getSystemTemporaryDirectory().join(file + "." + sc.getShellDialect().getScriptFileEnding()), content, false);
            return script;
        }
    }

    public static void addAskpassEnvironment(
            CommandBuilder builder, String prefix, UUID request, UUID secret, String... envNames) {
        // Without a beacon server there is no port to call back, so no variable is set at all.
        if (AppBeaconServer.get() == null) {
            return;
        }

        // Each named variable gets the CLI path, translated per shell control when the command is
        // built.
        for (String env : envNames) {
            builder.environment(
                    env,
                    sc -> sc.getLocalSystemAccess()
                            .translateFromLocalSystemPath(getCliPath())
                            .toString());
        }
        // Null arguments become empty strings, so the askpass variables are always defined.
        builder.fixedEnvironment("ASKPASS_PREFIX", prefix != null ? prefix : "");
        builder.fixedEnvironment("ASKPASS_REQUEST", request != null ? request.toString() : "");
        builder.fixedEnvironment("ASKPASS_REF", secret != null ? secret.toString() : "");
        builder.fixedEnvironment("BEACON_PORT", "" + AppBeaconServer.get().getPort());
    }

    public static String buildAskpassCommand(ShellControl sc, UUID request, UUID id, String prefix) {
        var local = getCliPath();
        var cli = sc.getLocalSystemAccess()
                .translateFromLocalSystemPath(local)
                .toString();

        var cmd = CommandBuilder.of()
                .addFile(cli)
                .add("askpass")
                .add("--port", "" + AppBeaconServer.get().getPort());
        // Request and id are optional; when null their flags are left out entirely.
        if (request != null) {
            cmd.add("--request", request.toString());
        }
        if (id != null) {
            cmd.add("--id", id.toString());
        }
        // The prefix is quoted as one argument, and the dialect's catch-all variable passes on
        // whatever arguments the script itself receives.
        cmd.addQuoted(prefix);
        cmd.add(sc.getShellDialect().getCatchAllVariable());
        return cmd.buildFull(sc);
    }
}
