/*
 * Produces script text and elevated command strings for password prompting during privilege
 * elevation in a shell dialect. One script prints a tagged prompt to stderr and waits on stdin for
 * an "[askpass] " line. Another writes each secret to its own file on the target, encrypted with
 * openssl under $MIRARIA_SESSION when openssl is found and base64 otherwise, and emits a script
 * that decodes and deletes the first file present, falling back to stdin. The elevation methods
 * register the request with the ElevationHandler and pick a SudoCommands builder based on local
 * executable support, preferences, the sudo cache and whether a stored secret exists.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.util.GlobalTimer;
import io.miraria.app.util.SecretManager;
import io.miraria.ext.proc.ElevationConfig;
import io.miraria.ext.proc.util.SudoCommands;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public final class ElevationAskpass implements ShellDialectAskpass {
    /**
     * Used in prepareFixedContent to write the secret files and to quote their names.
     */
    private final ShellDialect dialect;

    public ElevationAskpass(ShellDialect dialect) {
        this.dialect = dialect;
    }

    /**
     * The tag "[askpass] " is ten characters, so cut -c 11- prints what follows it; for example
     * "[askpass] pw" yields "pw". Non-matching lines are skipped, the script exits 0 on the first
     * match and 1 if stdin ends first, and a null prompt becomes empty text.
     */
    @Override
    public String prepareStderrPassthroughContent(UUID requestId, String prompt) {
        return "echo \"[" + requestId.toString() + "] " + (prompt != null ? prompt : "") + " $*\" 1>&2\n"
                + "while read -r line; do\n"
                + "    case \"$line\" in \"[askpass] \"*)\n"
                + "        echo \"$line\" | cut -c 11-\n"
                + "        exit 0\n"
                + "        ;;\n"
                + "    esac\n"
                + "done\n"
                + "exit 1\n";
    }

    /**
     * One file is written per list entry, named fileName.1.txt, fileName.2.txt and so on. The
     * openssl probe, the encryption and the writes are all marked sensitive.
     */
    public String prepareFixedContent(ShellControl cc, String fileName, List<String> list) {
        var supportsOpenSsl = cc.command(cc.getShellDialect().getWhichCommand("openssl"))
                .sensitive()
                .executeAndCheck();
        StringBuilder fileContents = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            var fn = fileName + "." + (i + 1) + ".txt";
            // With openssl the value is encrypted under the $MIRARIA_SESSION variable of the target
            // shell; otherwise it is only base64 with a trailing newline.
            var content = supportsOpenSsl
                    ? cc.command("echo " + cc.getShellDialect().literalArgument(list.get(i))
                                    + " | openssl enc -aes256 -pbkdf2 -a -e -k \"$MIRARIA_SESSION\"")
                            .sensitive()
                            .readStdoutOrThrow()
                    : new String(
                            Base64.getEncoder()
                                    .encode(
                                            (list.get(i) + "\n").getBytes(StandardCharsets.UTF_8)),
                            StandardCharsets.UTF_8);
            // The write runs right away, so the files exist on the target before the returned
            // script is ever run.
            var write =
                    dialect.createScriptTextFileWriteCommand(cc, content, fn).sensitive();
            write.execute();

            // Each block decodes its file to stdout, deletes it and exits 0. The first file that
            // still exists wins, so with two entries the first run prints entry one and the next
            // run prints entry two.
            var format = """
                            if [ -f %s ]; then
                                cat %s | %s
                                rm -f %s
                                exit 0
                            fi
                            """;
            // The decoder must match the branch chosen for content above; echo and the explicit
            // "\n" both leave a trailing newline in the decoded value.
            var decode = supportsOpenSsl
                    ? "openssl enc -aes256 -pbkdf2 -a -d -k \"$MIRARIA_SESSION\""
                    : "base64 -d";
            fileContents.append(format.formatted(
                    dialect.fileArgument(fn),
                    dialect.fileArgument(fn),
                    decode,
                    dialect.fileArgument(fn)));
        }
        // Fall back to reading the value from stdin
        fileContents.append("echo \"$*\" 1>&2\n");
        // Arguments go to stderr as the prompt, and one line read from stdin is echoed as the
        // result.
        fileContents.append("read -r line\n");
        fileContents.append("echo \"$line\"\n");

        return fileContents.toString();
    }

    @Override
    public String elevateDumbCommand(
            ShellControl parent, UUID requestId, ElevationHandler handler, CountDown countDown, String prefix, String user, CommandConfiguration configuration) {
        // The request is registered with the handler before the command is built. Local executable
        // support selects buildElevatedCommand, and its absence selects buildAskpassCommand.
        handler.handleRequest(requestId, countDown, true, parent.isInteractive());
        return parent.getLocalSystemAccess().supportsExecutables()
                ? SudoCommands.buildElevatedCommand(parent, user, prefix, configuration, requestId)
                : SudoCommands.buildAskpassCommand(configuration, parent, requestId, user, prefix);
    }

    @Override
    public String elevateTerminalCommandWithPreparedAskpass(
            ShellControl parent, ElevationHandler handler, String command, String prefix, String user) {
        // A fresh id is used, and SecretManager.completeRequest for it is scheduled after 30
        // seconds whatever happens next.
        var id = UUID.randomUUID();
        GlobalTimer.delay(() -> SecretManager.completeRequest(id), Duration.ofSeconds(30));

        var elevateLocal = parent.getLocalSystemAccess().supportsExecutables();
        if (elevateLocal) {
            handler.handleRequest(id, CountDown.of(), false, parent.isInteractive());

            return SudoCommands.buildElevatedCommand(
                    parent, user, prefix, new ElevationConfig(command, null), id);
        }

        var disable = AppPrefs.get().disableTerminalRemotePasswordPreparation().get();
        // Plain sudo is used when remote password preparation is disabled in the preferences or
        // the sudo cache reports that no password is needed.
        if (disable || !parent.getSudoCache().requiresPassword()) {
            return SudoCommands.buildSudoCommand(parent, user, command);
        }

        var ref = handler.getSecretRef();
        var s = SecretManager.get(ref);
        // With no stored secret for the handler's reference this also falls back to plain sudo;
        // otherwise the secret is built into a terminal askpass command.
        if (s.isEmpty()) {
            return SudoCommands.buildSudoCommand(parent, user, command);
        } else {
            return SudoCommands.buildTerminalAskpassCommand(
                    new ElevationConfig(command, null), parent, user, s.get());
        }
    }
}
