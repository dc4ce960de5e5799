/*
 * Askpass and elevation support for POSIX shells. An askpass script can get passwords live over
 * stdin as a reply line, or ahead of time from files that it reads once each. Elevation uses an
 * askpass script when the local system can run executables, and otherwise falls back to an inline
 * command, a stored password or a prompt.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.util.GlobalTimer;
import io.miraria.ext.proc.BaseCommand;
import io.miraria.ext.proc.util.ElevationHelper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class PosixAskpassDialect implements ShellDialectAskpass {

    private final ShellDialect dialect;

    public PosixAskpassDialect(ShellDialect dialect) {
        this.dialect = dialect;
    }

    @Override
    public String prepareStderrPassthroughContent(UUID reqId, String text) {
        // Announces the request on stderr with its id, text and arguments, then reads stdin until
        // a line starts with "[askpass] ". cut -c 11- drops that 10-character prefix and prints
        // the password. If stdin ends first, the script exits 1.
        return "echo \"[" + reqId.toString() + "] " + (text != null ? text : "")
                + " $*\" 1>&2\n" + """
                while read -r line; do
                    case "$line" in "[askpass] "*)
                        echo "$line" | cut -c 11-
                        exit 0
                        ;;
                    esac
                done
                exit 1
                """;
    }

    public String prepareFixedContent(ShellControl parent, String idString, List<String> passwords) {
        // Once openssl encryption gives no output, supportsOs stays false for that password and
        // every later one, which then use base64; files written earlier keep their openssl decode
        // line.
        var supportsOs = parent.view().isInPath("openssl", true);
        var content = new StringBuilder();
        for (int i = 0; i < passwords.size(); i++) {
            // Example: idString "r" with two passwords writes r.1.txt and r.2.txt.
            var name = idString + "." + (i + 1) + ".txt";
            String payload = null;
            if (supportsOs) {
                // The password is encrypted with $MIRARIA_SESSION as key. -a gives base64 text, and
                // the command is marked sensitive.
                var out = parent.command("echo "
                                + parent.getShellDialect().literalArgument(passwords.get(i))
                                + " | openssl enc -aes256 -pbkdf2 -a -e" + " -k \"$MIRARIA_SESSION\"")
                        .sensitive()
                        .readStdoutIfPossible();
                if (out.isEmpty()) {
                    supportsOs = false;
                } else {
                    payload = out.get();
                }
            }

            if (!supportsOs) {
                payload = new String(
                        Base64.getEncoder().encode(((String) passwords.get(i) + "\n").getBytes(StandardCharsets.UTF_8)),
                        StandardCharsets.UTF_8);
            }

            var t = dialect.createScriptTextFileWriteCommand(parent, payload, name);
            t.sensitive();
            t.execute();

            // Each block prints its file, deletes it and exits, so the first run of the script
            // gets password 1, the next run password 2, and so on.
            content.append(String.format(
                    """
                            if [ -f %s ]; then
                                cat %s | %s
                                rm -f %s
                                exit 0
                            fi
                            """,
                    dialect.fileArgument(name),
                    dialect.fileArgument(name),
                    supportsOs
                            ? "openssl enc -aes256 -pbkdf2 -a -d -k \"$MIRARIA_SESSION\""
                            : "base64 -d",
                    dialect.fileArgument(name)));
        }

        // Once all files are used up, the script prints its arguments to stderr and echoes a line
        // read from stdin.
        content.append("echo \"$*\" 1>&2\n");
        content.append("read -r line\n");
        content.append("echo \"$line\"\n");
        return content.toString();
    }

    @Override
    public String elevateDumbCommand(
            ShellControl parent,
            UUID request,
            ElevationHandler handler,
            CountDown countDown,
            String sc,
            String base,
            CommandConfiguration cc) {
        // The handler learns of the request first. The askpass-script path is used only when the
        // local system can run executables; otherwise the inline form is used.
        handler.handleRequest(request, countDown, true, parent.isInteractive());
        var supportsScript = parent.getLocalSystemAccess().supportsExecutables();
        if (supportsScript) {
            return ElevationHelper.elevateWithAskpassScript(parent, base, sc, cc, request);
        }

        return ElevationHelper.elevateInline(cc, parent, request, base, sc);
    }

    @Override
    public String elevateTerminalCommandWithPreparedAskpass(
            ShellControl parent, ElevationHandler handler, String prompt, String command, String script) {
        var request = UUID.randomUUID();
        // The timer completes the request after 30 seconds, whichever branch follows.
        GlobalTimer.delay(() -> SecretManager.completeRequest(request), Duration.ofSeconds(30));
        var supportsScript = parent.getLocalSystemAccess().supportsExecutables();
        if (supportsScript) {
            handler.handleRequest(request, CountDown.of(), false, parent.isInteractive());
            return ElevationHelper.elevateWithAskpassScript(parent, script, command, new BaseCommand(prompt, null), request);
        }

        // Without script support, a stored secret is used only if terminal password preparation
        // isn't disabled and sudo needs a password. Otherwise, or when no secret is stored, the
        // user is prompted.
        var canDoPrompts = !AppPrefs.get().disableTerminalRemotePasswordPreparation().get() && parent.getSudoCache().requiresPassword();
        if (canDoPrompts) {
            var pw = SecretManager.get(handler.getSecretRef());
            if (pw.isEmpty()) {
                return ElevationHelper.elevateWithPrompt(parent, script, prompt);
            }

            return ElevationHelper.elevateWithPassword(new BaseCommand(prompt, null), parent, script, pw.get());
        } else {
            return ElevationHelper.elevateWithPrompt(parent, script, prompt);
        }
    }
}
