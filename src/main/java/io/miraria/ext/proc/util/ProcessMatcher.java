package io.miraria.ext.proc.util;

import io.miraria.app.process.CountDown;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.ThreadHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Finds out which shell a freshly started shell process runs. It writes probe lines that every
 * shell family answers in its own way and reads the answers up to a marker. A probe is echoed
 * with a quote after its marker, so an echoing tty is told apart from the shell's answer. The
 * launch command's exit marker means that the shell did not start. The dialect that the caller
 * expects is not taken on trust: the answers decide, unless it allows no interaction at all.
 */
public final class ProcessMatcher {

    private final ShellControl sc;
    private final Charset charset;
    private final String command;
    private final String exitUuid;
    private final CountDown countDown;
    private final ShellDialect expected;

    @Getter
    private ShellDialect detectedDialect;

    @Getter
    private ShellTtyState ttyState = ShellTtyState.NONE;

    // A network device's CLI that refused the probe as a command it does not know
    private ShellDialect device;

    // What the shell printed on stderr while the probes waited, askpass requests left out
    private final ByteArrayOutputStream stderrRead = new ByteArrayOutputStream();
    private final ByteArrayOutputStream stderrLine = new ByteArrayOutputStream();

    // The line that a script of ShellDialectAskpass.prepareStderrPassthroughContent prints: "[request] prompt"
    private static final Pattern ASKPASS = Pattern.compile("\\[([0-9a-f-]{36})] ?(.*)");

    public ProcessMatcher(
            ShellControl sc, Charset charset, String command, String exitUuid, CountDown countDown, ShellDialect expected) {
        this.sc = sc;
        this.charset = charset;
        this.command = command;
        this.exitUuid = exitUuid;
        this.countDown = countDown;
        this.expected = expected;
    }

    /**
     * Whether an output line is the exit marker that a shell's launch command prints when it ends.
     */
    public static boolean matchesExitMarker(ShellControl sc, String line) {
        // The marker is the uuid followed by "EXIT"; null uuids in the list are passed over.
        return sc.getExitUuids().stream()
                .anyMatch(uuid -> uuid != null && line.contains(uuid + "EXIT"));
    }

    /**
     * Answers a line that an askpass passthrough script printed: the pending request of its id gives the secret,
     * which goes to the script through the shell's input. Without one (a cancelled prompt) the script waits on, until
     * the caller's countdown ends. False for any other line.
     */
    public static boolean answerAskpass(ShellControl sc, String line) {
        var m = ASKPASS.matcher(line.strip());
        // A well-formed line whose id has no pending request is not taken as askpass and stays
        // ordinary output.
        var progress = m.matches() ? SecretManager.getProgress(UUID.fromString(m.group(1))).orElse(null) : null;
        if (progress == null) {
            return false;
        }
        // True even when nothing is written, so the request line is never kept as output.
        progress.process(m.group(2).strip()).ifPresent(s -> sc.writeLine("[askpass] " + s.getSecretValue(), false));
        return true;
    }

    public void detect() {
        detectedDialect = identify();
    }

    public void matchStart() {
        // A process that is no shell (an sftp client, a system without interaction) answers no
        // probe, so the dialect it was opened with is taken.
        if (expected != null && !expected.getDumbMode().supportsAnyPossibleInteraction()) {
            detectedDialect = expected;
            return;
        }
        detect();
    }

    public void matchShellSwitch() {
        // Only waits until the new shell answers a probe; the dialect is not identified again.
        probe("");
    }

    private ShellDialect identify() {
        // tcsh stops on an undefined variable, so it is asked first with a variable it always has.
        var version = probe("$version");
        if (device != null) {
            return device;
        }
        if (version == null) {
            // cmd expands no such variable and prints the quoted line as it is.
            return ShellDialects.CMD;
        }
        if (version.contains("tcsh")) {
            return ShellDialects.CSH;
        }

        // Limit -1 keeps trailing empty fields, so an empty $0 still leaves index 4.
        var fields = probe("$BASH_VERSION|$ZSH_VERSION|$FISH_VERSION|$PSEdition|$0").split("\\|", -1);
        if (!fields[2].isEmpty()) {
            return ShellDialects.FISH;
        }
        if (!fields[3].isEmpty()) {
            // $PSEdition is "Core" for PowerShell 6 and later, "Desktop" for Windows PowerShell.
            return fields[3].equals("Core") ? ShellDialects.POWERSHELL_CORE : ShellDialects.POWERSHELL;
        }
        if (!fields[1].isEmpty()) {
            return ShellDialects.ZSH;
        }

        // A login shell's $0 starts with "-": "-/bin/bash" becomes "bash" after the two steps.
        var name = fields[4].replaceFirst("^-", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        // A prompt may stand before the answer; bash's version holds no space.
        if (!fields[0].substring(fields[0].lastIndexOf(' ') + 1).isEmpty()) {
            return name.equals("rbash") ? ShellDialects.RBASH : ShellDialects.BASH;
        }
        return switch (name) {
            case "dash" -> ShellDialects.DASH;
            case "ash" -> ShellDialects.ASH;
            default -> ShellDialects.SH;
        };
    }

    /**
     * Writes an echo of the expression followed by a fresh marker and returns what the shell
     * printed before the marker on that line, or null when it printed the quoted line as it is.
     */
    @SneakyThrows
    private String probe(String expression) {
        var marker = UUID.randomUUID().toString();
        // The leading space keeps the probe out of history in shells that skip space-prefixed
        // lines.
        sc.writeLine(" echo \"" + expression + "|" + marker + "\"");
        // The launch command ends with its exit marker and code, e.g. an exitUuid, "EXIT127END"
        // gives exit code 127.
        var exit = Pattern.compile(Pattern.quote(exitUuid) + "EXIT(\\d+)END");
        var in = sc.getStdout();
        var line = new ByteArrayOutputStream();
        var skipped = new ArrayList<String>();
        while (true) {
            // A false countdown means the allowed time is used up.
            if (!countDown.countDown()) {
                throw new IOException("Shell " + command + " did not answer in time" + output(skipped));
            }
            if (!OutputWaiter.hasInput(in)) {
                // An elevation's askpass script, answered, has read the probe line as it waited
                if (answerAskpassOnStderr()) {
                    // The same probe with the same marker is written again, since the first copy
                    // was consumed as input.
                    sc.writeLine(" echo \"" + expression + "|" + marker + "\"");
                }
                ThreadHelper.sleep(1);
                continue;
            }

            var b = in.read();
            if (b == -1) {
                throw new IOException("Shell " + command + " ended on startup" + output(skipped));
            }
            if (b != '\n') {
                line.write(b);
                continue;
            }

            // \r is dropped so CRLF line ends from a pty do not break the exact comparison below.
            var s = line.toString(charset).replace("\r", "");
            line.reset();
            var exited = exit.matcher(s);
            if (exited.find()) {
                // A process output failure, so that callers (the ssh recovery) can read what it printed
                throw ProcessOutputException.of(
                        command, Long.parseLong(exited.group(1)), String.join("\n", skipped), stderr());
            }
            // A Cisco style CLI runs no shell: it marks the unknown command with its error line.
            if (s.startsWith("% Invalid input")) {
                // If no such dialect is known, device stays null and detection goes on with the
                // empty answer.
                device = ShellDialects.byIdIfPresent("cisco").orElse(null);
                return "";
            }
            // The whole line unchanged means nothing was expanded and the quotes were kept.
            if (s.strip().equals("\"" + expression + "|" + marker + "\"")) {
                return null;
            }
            // A marker followed by a quote occurs only in the echoed input line, not in echo's
            // output, so this is tty echo.
            if (s.contains(marker + "\"")) {
                ttyState = ShellTtyState.PTY_ALLOCATED;
                continue;
            }
            var at = s.indexOf("|" + marker);
            if (at != -1) {
                return s.substring(0, at);
            }
            // Other lines, such as banners or prompts, are kept only for the error messages.
            skipped.add(s);
        }
    }

    private static String output(List<String> lines) {
        var joined = String.join("\n", lines).strip();
        // Lines that are blank once joined add nothing; otherwise the text follows a colon on new
        // lines.
        return joined.isEmpty() ? "" : ":\n" + joined;
    }

    // Before detection the tty state is unknown (null); stderr is then read if it has anything
    private boolean readsStderr() {
        // With a pty, stdout and stderr are one stream, so there is no separate stderr to read.
        return (sc.getTtyState() == null || sc.getTtyState().isHasSeparateStreams()) && sc.getStderr() != null;
    }

    /** Reads the lines that stderr has, keeps them but for askpass requests, and answers those. */
    @SneakyThrows
    private boolean answerAskpassOnStderr() {
        if (!readsStderr()) {
            return false;
        }
        var err = sc.getStderr();
        var answered = false;
        // Reads only what is available, so it never blocks; an unfinished line stays in stderrLine
        // for the next call.
        while (OutputWaiter.hasInput(err)) {
            var b = err.read();
            stderrLine.write(b);
            if (b == '\n') {
                if (answerAskpass(sc, stderrLine.toString(charset))) {
                    answered = true;
                } else {
                    // Lines that are not askpass requests are kept for the error report.
                    stderrLine.writeTo(stderrRead);
                }
                stderrLine.reset();
            }
        }
        return answered;
    }

    @SneakyThrows
    private String stderr() {
        if (!readsStderr()) {
            return "";
        }
        var err = sc.getStderr();
        // An unfinished line left by the last read is added first, so no stderr text is lost.
        stderrLine.writeTo(stderrRead);
        while (OutputWaiter.hasInput(err)) {
            stderrRead.write(err.read());
        }
        return stderrRead.toString(charset).strip();
    }
}
