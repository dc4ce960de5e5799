/*
 * Builds the shell script text that an askpass helper uses to hand secrets or prompts to a
 * session, and routes elevation requests to local or remote handling.
 * prepareStderrPassthroughContent emits a script that prints a tagged prompt on stderr and waits
 * for the answer on stdin. prepareFixedContent delivers a list of known values either through
 * per-value Unix sockets fed from the replacement background session, or through per-value files
 * written in advance. Values are encrypted with openssl keyed by $MIRARIA_SESSION when that works,
 * and Base64-encoded otherwise.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.util.GlobalTimer;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.ElevationConfig;
import io.miraria.ext.proc.util.ElevationUtil;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class SessionAskpassDialect implements ShellDialectAskpass {

    /**
     * Used for file arguments and for the file-write command in the generated script; it is
     * separate from shellControl.getShellDialect(), which quotes values for the openssl commands.
     */
    private final ShellDialect shellDialect;

    @Override
    public String prepareStderrPassthroughContent(UUID req, String prompt) {
        // The prompt is tagged with the request UUID in brackets, and a null prompt leaves only
        // the arguments after it. The loop skips stdin lines until one starts with "[askpass] ",
        // and cut -c 11- drops that 10-character prefix, so "[askpass] abc" prints abc and exits
        // 0. If input ends without such a line, the script exits 1.
        return "echo \"[" + req.toString() + "] "
                + (prompt != null ? prompt : "")
                + " $*\" 1>&2\n"
                + """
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

    /**
     * Value i (counting from 0) uses the name path.(i+1) with a .sock or .txt suffix; with path p
     * and two values, the names are p.1.sock and p.2.sock.
     */
    @Override
    public String prepareFixedContent(ShellControl shellControl, String path, List<String> values) {
        // Cached per view under "ncAvailable". The value is true only when nc exists and probing
        // miraria.sock with -zU prints nothing on either stdout or stderr.
        var nc = shellControl
                .view()
                .getCachedPredicate(
                        "ncAvailable",
                        () -> {
                            // When nc is missing, the predicate is false at once and no socket
                            // probe runs.
                            if (shellControl.view().findProgram("nc").isEmpty()) {
                                return false;
                            }

                            var ncCmd = shellControl
                                            .view()
                                            .fileExists(FilePath.of("/usr/bin/nc"))
                                    ? "/usr/bin/nc"
                                    : "nc";
                            var output = shellControl
                                    .command(ncCmd + " -zU miraria.sock")
                                    .readStdoutAndStderr();
                            return output[0].isEmpty() && output[1].isEmpty();
                        });
        if (nc) {
            // openssl is looked up once. After the first value whose encryption yields no output,
            // noOpenSsl stays true, so that value and every later one fall back to Base64.
            var noOpenSsl = !shellControl.view().isInPath("openssl", true);
            var content = new StringBuilder();
            for (int i = 0; i < values.size(); i++) {
                var content2 = noOpenSsl
                        ? null
                        : shellControl
                                .command("echo "
                                        + shellControl
                                                .getShellDialect()
                                                .literalArgument(values.get(i))
                                        + " | openssl enc -aes256 -pbkdf2 -a -e -k \"$MIRARIA_SESSION\"")
                                .sensitive()
                                .readStdoutIfPossible()
                                .orElse(null);
                if (content2 == null) {
                    noOpenSsl = true;
                }

                if (noOpenSsl) {
                    // In the socket branch the Base64 text has no trailing newline, while the file
                    // branch appends one before encoding.
                    content2 = new String(
                            Base64.getEncoder().encode(values.get(i).getBytes(StandardCharsets.UTF_8)),
                            StandardCharsets.UTF_8);
                }

                // The nc path is resolved again for each value, in the main session's view, for
                // the listening side of the script.
                var ncCmd = shellControl
                                .view()
                                .fileExists(FilePath.of("/usr/bin/nc"))
                        ? "/usr/bin/nc"
                        : "nc";
                var socket = path + "." + (i + 1) + ".sock";
                // For value 1 the script line looks like nc -lU p.1.sock | base64 -d. It waits for
                // a sender and decodes what arrives. Because shell lines run in sequence, the
                // values are read in list order.
                content.append(String.format(
                        "%s -lU %s | %s\n",
                        ncCmd,
                        shellDialect.fileArgument(socket),
                        noOpenSsl ? "base64 -d" : "openssl enc -aes256 -pbkdf2 -a -d -k \"$MIRARIA_SESSION\""));

                // Deliver the value to the listening socket through the replacement background session
                var finalContent2 = content2;
                // The sender polls from a background thread once a second, for up to 30 tries,
                // until a replacement background session exists and test -S finds the socket. If
                // neither happens within those tries, the value is never sent.
                ThreadHelper.runFailableAsync(() -> {
                    for (int j = 0; j < 30; j++) {
                        var background = shellControl.getActiveReplacementBackgroundSession();
                        if (background.isPresent()
                                && background.get()
                                        .command(CommandBuilder.of()
                                                .add("test", "-S")
                                                .addFile(socket))
                                        .sensitive()
                                        .executeAndCheck()) {
                            // The nc path is resolved in the background session's own view, and
                            // -w1 gives nc a one-second timeout on the sending side.
                            var ncCmd2 = background.get()
                                            .view()
                                            .fileExists(FilePath.of("/usr/bin/nc"))
                                    ? "/usr/bin/nc"
                                    : "nc";
                            background
                                    .get()
                                    .command(CommandBuilder.of()
                                            .add("echo")
                                            .addLiteral(finalContent2)
                                            .add("|", ncCmd2, "-w1", "-U")
                                            .addFile(socket))
                                    .sensitive()
                                    .execute();
                            // Ends the polling once a single delivery has been made for this
                            // socket.
                            break;
                        }

                        ThreadHelper.sleep(1000);
                    }
                });
            }

            return content.toString();
        } else {
            // Without a working nc, each value is written ahead of time to its own file. The
            // script prints the first file that still exists and then deletes it, so the first
            // askpass run outputs value 1, the second outputs value 2, and so on.
            var noOpenSsl = !shellControl.view().isInPath("openssl", true);
            var content = new StringBuilder();
            for (int i = 0; i < values.size(); i++) {
                var file = path + "." + (i + 1) + ".txt";
                var content2 = noOpenSsl
                        ? null
                        : shellControl
                                .command("echo "
                                        + shellControl
                                                .getShellDialect()
                                                .literalArgument(values.get(i))
                                        + " | openssl enc -aes256 -pbkdf2 -a -e -k \"$MIRARIA_SESSION\"")
                                .sensitive()
                                .readStdoutIfPossible()
                                .orElse(null);
                if (content2 == null) {
                    noOpenSsl = true;
                }

                if (noOpenSsl) {
                    content2 = new String(
                            Base64.getEncoder().encode((values.get(i) + "\n").getBytes(StandardCharsets.UTF_8)),
                            StandardCharsets.UTF_8);
                }

                // The encoded value is written immediately and marked sensitive, before the script
                // text that reads it is returned.
                var cmd = shellDialect.createScriptTextFileWriteCommand(shellControl, content2, file);
                cmd.sensitive();
                cmd.execute();
                content.append(String.format(
                        """
                    if [ -f %s ]; then
                        cat %s | %s
                        rm -f %s
                        exit 0
                    fi
                    """,
                        shellDialect.fileArgument(file),
                        shellDialect.fileArgument(file),
                        noOpenSsl ? "base64 -d" : "openssl enc -aes256 -pbkdf2 -a -d -k \"$MIRARIA_SESSION\"",
                        shellDialect.fileArgument(file)));
            }

            // Once every file is used up, the script prints its arguments to stderr and echoes one
            // line read from stdin.
            content.append("echo \"$*\" 1>&2\n");
            content.append("read -r line\n");
            content.append("echo \"$line\"\n");
            return content.toString();
        }
    }

    @Override
    public String elevateDumbCommand(
            ShellControl pc,
            UUID request,
            ElevationHandler elevationHandler,
            CountDown countDown,
            String p,
            String cmd,
            CommandConfiguration configuration) {
        // The request is registered with the handler before elevation; the third argument is true
        // here and false in the terminal variant below.
        elevationHandler.handleRequest(request, countDown, true, pc.isInteractive());

        // Local access that can run executables is handled separately from remote access
        return pc.getLocalSystemAccess().supportsExecutables()
                ? ElevationUtil.elevateLocal(pc, cmd, p, configuration, request)
                : ElevationUtil.elevateRemote(configuration, pc, request, cmd, p);
    }

    @Override
    public String elevateTerminalCommandWithPreparedAskpass(
            ShellControl pc,
            ElevationHandler elevationHandler,
            String prepare,
            String customName,
            String commandName) {
        // A new request id is made on each call, and a timer completes it in SecretManager after
        // 30 seconds no matter which elevation path is taken.
        var request = UUID.randomUUID();
        GlobalTimer.delay(
                () -> {
                    SecretManager.completeRequest(request);
                },
                Duration.ofSeconds(30));
        // Only the local path registers the request with handleRequest; the remote paths below
        // skip it.
        if (pc.getLocalSystemAccess().supportsExecutables()) {
            elevationHandler.handleRequest(request, CountDown.of(), false, pc.isInteractive());
            return ElevationUtil.elevateLocal(
                    pc, commandName, customName, new ElevationConfig(prepare, null), request);
        }
        // Remote shells elevate without a password when the preference disables terminal password
        // preparation, when the sudo cache needs no password, or when no secret is stored for the
        // handler's secret reference.
        if (AppPrefs.get().disableTerminalRemotePasswordPreparation().get() || !pc.getSudoCache().requiresPassword()) {
            return ElevationUtil.elevateWithoutPassword(pc, commandName, prepare);
        } else {
            var secret = SecretManager.get(elevationHandler.getSecretRef());
            if (secret.isEmpty()) {
                return ElevationUtil.elevateWithoutPassword(pc, commandName, prepare);
            } else {
                return ElevationUtil.elevateWithPassword(
                        new ElevationConfig(prepare, null), pc, commandName, secret.get());
            }
        }
    }
}
