/*
 * Builds POSIX shell command text and command controls for a family of shell dialects: sh, bash,
 * zsh, dash, ash, csh and two appliance shells. Most methods only assemble strings. Those that
 * take a ShellControl pass the string to parent.command or to a write-process wrapper, and many
 * attach a fresh PosixExceptionConverter. Arguments are quoted with one single-quote scheme
 * throughout. Subclasses override identity, init files, key-read and pause commands, terminal
 * start-up and dumb-mode setup, and Sh is the base most smaller shells extend. Marker echoes split
 * their text with an empty ${INVALID} expansion so output parsing can tell printed output from
 * echoed input.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.NewLine;
import io.miraria.app.process.ProcessExceptionConverter;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellLaunchCommand;
import io.miraria.app.util.ScriptHelper;
import io.miraria.app.util.ShellTemp;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.StreamCharset;
import io.miraria.ext.proc.ProcessCommandControl;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Shared base for POSIX-like dialects; each concrete shell supplies getDefaultInitFiles plus its
 * id, executable name and pause command.
 */
public abstract class PosixDialect implements ShellDialect {

    /**
     * Printed by the pause commands of Zsh, Bash and Sh before they wait for input.
     */
    public static final String PAUSE_PROMPT = "Press enter to close this session ...";

    /**
     * The name is emitted unquoted, so var must already be a valid shell variable name.
     */
    public String unsetEnvironmentVariableCommand(String var) {
        return "unset " + var;
    }

    /**
     * Wraps the builder's base command in nohup and detaches stdin, stdout and stderr. It then
     * backgrounds the command with & and disown so it outlives the session. The environment
     * variables are carried over to the new builder rather than inlined; Sh overrides this with a
     * brace-group form.
     */
    @Override
    public CommandBuilder launchAsnyc(CommandBuilder builder) {
        return CommandBuilder.of()
                .environment(builder.getEnvironmentVariables())
                .add("nohup")
                .add(control -> builder.buildBase(control))
                .add("</dev/null")
                .add("&>/dev/null")
                .add("&", "disown");
    }

    /**
     * Produces a loop script that first waits on the beacon port for the request through the CLI's
     * terminal-wait call. It then asks terminal-launch for a script path and sources that file. A
     * nonzero exit from either CLI call runs the restart prompt and then exits with that same
     * code. Pressing r inside the prompt reaches its continue, which jumps back to the top of the
     * while loop instead of exiting.
     */
    public String terminalLauncherScript(UUID request, String name, boolean alwaysPromptRestart) {
        var port = AppBeaconServer.get().getPort();
        var cli = AppInstallation.ofCurrent().getCliExecutablePath();
        // Reads the key with the dialect's readKeyCommand into PROMPT_KEY and unsets it on both
        // paths, so a stale value never leaks into the next round.
        var prompt = "echo \"Press [r] to restart or any other key to close this session ...\"\n%s\nif [ \"$PROMPT_KEY\" = \"r\" ]; then\n  unset PROMPT_KEY\n  continue\nfi\nunset PROMPT_KEY\n"
                .formatted(readKeyCommand());
        // Only offer the restart prompt when the previous command failed
        var conditionalPrompt = "if [ \"$?\" != 0 ]; then\n%s\nfi\n".formatted(prompt.strip());
        // When alwaysPromptRestart is true, the prompt appears even after success; otherwise it is
        // guarded by the $? test. After sourcing, $? is the status of the sourced script's last
        // command.
        var restartPrompt = alwaysPromptRestart ? prompt : conditionalPrompt;
        // There are ten placeholders. cli, port and request fill the wait call, then restartPrompt
        // fills the first error branch. cli, port and request fill the launch call, then
        // restartPrompt fills the second error branch and the branch after sourcing.
        // getPauseCommand fills the else branch, which is taken when SCRIPT is not a regular file.
        return "while true\ndo\n'%s' terminal-wait --port %s --request %s\nr=$?\nif [ $r -ne 0 ]; then\n  %s\n  exit $r\nfi\n\nSCRIPT=\"$('%s' terminal-launch --port %s --request %s)\"\nr=$?\nif [ $r -ne 0 ]; then\n  %s\n  exit $r\nfi\n\nif [ -f \"$SCRIPT\" ]; then\n  . \"$SCRIPT\"\n  %s\n  exit 0\nelse\n  %s\n  exit 1\nfi\ndone\n"
                .formatted(cli, port, request, restartPrompt, cli, port, request, restartPrompt, restartPrompt,
                        getPauseCommand());
    }

    @Override
    public String getCatchAllVariable() {
        // The quoted form expands each positional argument to its own word, keeping arguments that
        // contain spaces intact.
        return "\"$@\"";
    }

    /**
     * BSD and macOS stat take -f %z, while the other branch uses the -c %s form; both print the
     * size in bytes. If which finds no stat, or stat fails, the || falls back to wc -c. wc reads
     * the file on stdin, so it prints only the count without a file name.
     */
    public CommandControl queryFileSize(ShellControl parent, String file) {
        if (parent.getOsType() == OsType.BSD || parent.getOsType() == OsType.MACOS) {
            return parent.command(CommandBuilder.of()
                    .add("which", "stat", "> /dev/null 2>&1", "&&")
                    .add("stat", "-f")
                    .addQuoted("%z")
                    .addFile(file)
                    .add("||")
                    .add("wc", "-c", "<")
                    .addFile(file));
        }

        return parent.command(CommandBuilder.of()
                .add("which", "stat", "> /dev/null 2>&1", "&&")
                .add("stat", "-c")
                .addQuoted("%s")
                .addFile(file)
                .add("||")
                .add("wc", "-c", "<")
                .addFile(file));
    }

    /**
     * Runs du -sk, whose output has the form "12<tab>/path", and takes the first field. Example:
     * "12 /tmp/x" gives 12 << 10 = 12288 bytes. r[0] is treated as stdout. A non-numeric first
     * field makes Long.parseLong throw NumberFormatException.
     */
    public long queryDirectorySize(ShellControl parent, String file) {
        var r = parent.command(CommandBuilder.of().add("du", "-sk").addFile(file)).readStdoutAndStderr();
        // Output that is empty or only whitespace, for instance when du printed nothing to stdout,
        // is reported as size 0.
        if (r[0].isEmpty() || r[0].isBlank()) {
            return 0;
        }

        // Splitting on runs of whitespace handles both tabs and spaces between the size and the
        // path.
        var parts = r[0].split("\\s+");
        // A line without a path column is not treated as a du result, so it also yields 0.
        if (parts.length < 2) {
            return 0;
        }

        // du reports the size in kilobyte blocks
        return Long.parseLong(parts[0]) << 10;
    }

    /**
     * chmod 700 runs only if mkdir -p succeeded, and it applies only to dir itself, not to parent
     * directories created along the way.
     */
    public CommandControl prepareUserTempDirectory(ShellControl parent, String dir) {
        return parent.command(getMkdirsCommand(dir) + " " + "&& chmod 700 " + fileArgument(dir));
    }

    /**
     * Example: id 3 gives miraria-3.sh in the system temp directory. Zsh overrides this with a
     * .zshrc in a per-id subdirectory.
     */
    public FilePath getInitFileName(ShellControl sc, int id) {
        return sc.getSystemTemporaryDirectory().join("miraria-" + id + "." + getScriptFileEnding());
    }

    @Override
    public CommandControl directoryExists(ShellControl parent, String directory) {
        // test -d exits 0 only when the path exists and is a directory, and the converter maps
        // failures.
        return parent.command(String.format("test -d %s", fileArgument(directory)))
                .withExceptionConverter(exceptionConverter());
    }

    /**
     * Wraps the expression in double quotes so echo still performs $ and command expansion but no
     * word splitting or globbing. A tilde expands only when unquoted at the start of a word, so a
     * leading "~/" is kept outside the quotes. Example: ~/a b becomes echo ~/"a b".
     */
    public CommandControl evaluateExpression(ShellControl parent, String expression) {
        // In the replacement, $0 is the matched quote, so each " gains a backslash: a"b becomes
        // a\"b.
        expression = expression.replaceAll("[\"]", "\\\\" + "$0");
        String expanded;
        if (expression.startsWith("~/")) {
            expanded = "~/\"" + expression.substring(2) + "\"";
        } else if (expression.equals("~")) {
            expanded = "~";
        } else {
            expanded = "\"" + expression + "\"";
        }
        return parent.command("echo " + expanded);
    }

    /**
     * Tries realpath first, then readlink -m, then echoes the path unchanged. Each || runs only if
     * the previous command exited nonzero, so the first success wins.
     */
    public CommandControl resolveDirectory(ShellControl parent, String path) {
        return CommandBuilder.of()
                .add("realpath")
                .addFile(path)
                .add("||")
                .add("readlink", "-m")
                .addFile(path)
                .add("||")
                .add("echo")
                .addFile(path)
                .build(parent);
    }

    @Override
    public String literalArgument(String arg) {
        // A single-quoted POSIX string cannot contain a single quote, so each one becomes '\''
        // (close the quote, add an escaped quote, reopen). Example: it's becomes 'it'\''s', and
        // nothing inside is expanded.
        arg = arg.replaceAll("'", "'\\\\''");
        arg = "'" + arg + "'";
        return arg;
    }

    /**
     * Uses the same single-quote scheme as literalArgument, so ~ and $ in paths stay literal.
     */
    @Override
    public String fileArgument(String arg) {
        arg = arg.replaceAll("'", "'\\\\''");
        arg = "'" + arg + "'";
        return arg;
    }

    /**
     * Only double quotes are escaped, so $, backticks and backslashes inside str are still
     * interpreted by the shell.
     */
    public String quoteArgument(String str) {
        str = str.replaceAll("[\"]", "\\\\" + "$0");
        return "\"" + str + "\"";
    }

    @Override
    public String prepareTerminalEnvironmentCommands() {
        // Advertises a 256-color, truecolor terminal and removes NO_COLOR so programs emit colors;
        // dumb mode sets the opposite values.
        var term = getSetEnvironmentVariableCommand("TERM", "xterm-256color");
        var colorterm = getSetEnvironmentVariableCommand("COLORTERM", "truecolor");
        var noColors = unsetEnvironmentVariableCommand("NO_COLOR");
        return term + "\n" + colorterm + "\n" + noColors;
    }

    @Override
    public String addToPathVariableCommand(List<String> dirs, boolean append) {
        // Example: dirs [/a, /b] with append false gives export PATH="/a:/b:$PATH", so these
        // directories win command lookup. With append true they are searched last. The entries are
        // not escaped.
        var joined = String.join(":", dirs);
        var set = append ? "$PATH:" + joined : joined + ":$PATH";
        return "export PATH=\"" + set + "\"";
    }

    /**
     * Returns null when the dialect has no init files, so callers must handle null. Otherwise each
     * file becomes if [ -f F ]; then . F; fi, joined by the dialect's newline. The paths stay
     * unquoted so that ~ expands.
     */
    public String applyInitFileCommand(ShellControl pc) {
        var list = getDefaultInitFiles(pc);
        if (list == null || list.size() == 0) {
            return null;
        }

        // With no AppPrefs instance the debug echo is off rather than failing.
        var printDebug = AppPrefs.get() != null && AppPrefs.get().developerPrintInitFiles().get();
        return list.stream()
                .map(s -> {
                    var debugCommand = printDebug ? "echo \"Running %s with %s\"; ".formatted(s, getId()) : "";
                    return String.format("if [ -f %s ]; then " + debugCommand + ". %s; fi", s, s, s);
                })
                .collect(Collectors.joining(getNewLine().getNewLineString()));
    }

    public String changeTitleCommand(String title) {
        // printf turns \033 ] 0 ; title \a into the OSC 0 sequence, which sets the terminal's
        // window and icon title.
        return String.format("printf \"\\033]0;%s\\a\"", title);
    }

    /**
     * A contentLength of -1 means the size is unknown, so cat copies stdin until it closes. A
     * known length uses dd so exactly that many bytes are consumed and the shell's input stays
     * usable afterwards. iflag=fullblock keeps dd reading until each block is full, so short pipe
     * reads don't shrink the count.
     */
    @Override
    public CommandControl createStreamFileWriteCommand(ShellControl parent, String file, long contentLength) {
        if (contentLength != -1) {
            var mod = 1024;
            // Example: 2500 bytes gives blocks = 2 and rest = 452. The first dd writes 2 × 1024
            // bytes to the file, and the second reads one 452-byte block and appends it with >>. A
            // length of 2048 gives rest = 0, so only the first dd runs. A length of 0 runs dd with
            // count=0, which truncates or creates an empty file.
            var rest = contentLength % mod;
            var blocks = contentLength / mod;
            var write = rest != 0
                    ? String.format(
                            "dd iflag=fullblock ibs=%s count=%s of=%s;dd iflag=fullblock ibs=%s count=1 >> %s",
                            mod, blocks, fileArgument(file), rest, fileArgument(file))
                    : String.format("dd iflag=fullblock ibs=%s count=%s of=%s", mod, blocks, fileArgument(file));
            return new ChunkedWriteProcess(parent, CommandBuilder.ofString(write), null)
                    .withExceptionConverter(exceptionConverter());
        } else {
            var write = String.format("cat > %s", fileArgument(file));
            return new CatWriteProcess(parent, CommandBuilder.ofString(write), null)
                    .withExceptionConverter(exceptionConverter());
        }
    }

    @Override
    public String getCdCommand(String directory) {
        // The directory is single-quoted, so ~ and variables in it are not expanded.
        return "cd " + fileArgument(directory);
    }

    @Override
    public String getScriptFileEnding() {
        return "sh";
    }

    /**
     * Prefixes the command with KEY='value' pairs, which the shell applies only to that one
     * command's environment. Example: {A: "x y"} and "ls" give A='x y' ls. Keys are emitted
     * unquoted, and the order follows the map's iteration. An empty map returns toExecute
     * unchanged.
     */
    public String assembleCommand(String toExecute, Map<String, String> variables) {
        var out = new StringBuilder();
        for (var e : variables.entrySet()) {
            out.append(e.getKey())
                    .append("=")
                    .append(literalArgument(e.getValue()))
                    .append(" ");
        }
        out.append(toExecute);
        return out.toString();
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fileSystem, ShellControl parent, String directory, boolean showHiddenFiles) {
        // The directory string is converted to a FilePath and the listing is delegated to
        // FileListing.
        return FileListing.listFiles(fileSystem, parent, FilePath.of(directory), showHiddenFiles);
    }

    public Stream<String> listRoots(ShellControl parent) {
        // POSIX systems have the single root "/".
        return Stream.of("/");
    }

    @Override
    public String prepareScriptContent(ShellControl shellControl, String content) {
        // The env shebang finds the shell through PATH, and the trailing newline terminates the
        // last line of content.
        return "#!/usr/bin/env " + getExecutableName() + "\n" + content + "\n";
    }

    @Override
    public String environmentVariable(String name) {
        return "$" + name;
    }

    public String getDiscardStdoutOperator() {
        return "> /dev/null";
    }

    public String getDiscardAllOperator() {
        return "> /dev/null 2>&1";
    }

    @Override
    public String nullStdin(String cmdBase) {
        // Redirecting stdin from /dev/null stops the command from consuming the session's own
        // input stream.
        return cmdBase + " </dev/null";
    }

    @Override
    public ShellDialectAskpass getAskpass() {
        return new ElevationAskpass(this);
    }

    @Override
    public String getSetEnvironmentVariableCommand(String key, String value) {
        // The value is single-quoted and so taken literally, for example export
        // TERM='xterm-256color'.
        return String.format("export %s=%s", key, fileArgument(value));
    }

    @Override
    public String getEchoCommand(String msg, boolean err) {
        // With err set, 1>&2 sends the echoed message to stderr instead of stdout.
        var base = String.format("echo %s", fileArgument(msg));
        if (err) {
            return base + " 1>&2";
        }

        return base;
    }

    public String getPrintVariableCommand(String variable) {
        // The double quotes keep whitespace and newlines in the variable's value intact.
        return "echo \"$" + variable + "\"";
    }

    public CommandControl printUsernameCommand(ShellControl sc) {
        // id -u -n prints the name of the effective user.
        return sc.command("id -u -n");
    }

    // The empty ${INVALID} variable keeps the echoed command line itself from containing the marker
    @Override
    public String getPrintStartEchoCommand(String s) {
        // Example: s = "ABC" sends echo A${INVALID}BC, which prints ABC while the typed line does
        // not contain ABC. s must be non-empty, and INVALID must be unset.
        return "echo " + s.charAt(0) + "${INVALID}" + s.substring(1);
    }

    /**
     * When the tty keeps output intact, the command is read directly. Otherwise its output is
     * framed between two random UUID markers, so prompts or echoed input around it can be
     * discarded.
     */
    @Override
    public Optional<String> executeRobustBootstrapOutputCommand(ShellControl parent, String cmd) {
        if (parent.getTtyState().isPreservesOutput()) {
            return parent.command(cmd).readStdoutIfPossible();
        }

        var startUuid = UUID.randomUUID().toString();
        var endUuid = UUID.randomUUID().toString();
        // One outer pair of parentheses is removed, so "(a)" runs as "a" inside the $( )
        // substitution.
        var splitCommand = cmd.startsWith("(") && cmd.endsWith(")") ? cmd.substring(1, cmd.length() - 1) : cmd;
        // The output is captured in a variable and echoed between the two markers, each split by
        // ${INVALID}. The echoed command line therefore never contains a complete UUID, and only
        // the real output does.
        var execCommand = "output=$(%s);echo \"%s${output}%s\"".formatted(splitCommand, startUuid.charAt(0) + "${INVALID}" + startUuid.substring(1), endUuid.charAt(0) + "${INVALID}" + endUuid.substring(1));
        var all = parent.command(execCommand).readStdoutIfPossible();
        // An empty read is passed through without a marker search.
        if (all.isEmpty()) {
            return all;
        }

        // UUIDs contain only hex digits and hyphens, so they can go into the regex unescaped.
        // DOTALL lets multi-line output match, and the lazy group stops at the first end marker.
        var pattern = Pattern.compile(startUuid + "(.*?)" + endUuid, Pattern.DOTALL);
        var matcher = pattern.matcher(all.get());
        if (matcher.find()) {
            // Leading and trailing whitespace and newlines are stripped. If the markers are not
            // found, the result is empty.
            var group = matcher.group(1).strip();
            return Optional.of(group);
        }

        return Optional.empty();
    }

    @Override
    public String getPrintExitCodeCommand(String prefix, String marker, String suffix) {
        // Example: prefix P, marker MK and suffix S give echo 'P'M${INVALID}K${?}S, which prints
        // PMK0S after a success. The prefix is quoted, but the suffix is inserted raw.
        return String.format(
                "echo %s%s${%s}%s",
                fileArgument(prefix),
                marker.charAt(0) + "${INVALID}" + marker.substring(1),
                getExitCodeVariable(),
                suffix);
    }

    /**
     * Combined as ${?} in getPrintExitCodeCommand, this expands to the previous command's exit
     * status.
     */
    public String getExitCodeVariable() {
        return "?";
    }

    @Override
    public int assignMissingExitCode() {
        return 160;
    }

    public CommandBuilder getOpenScriptCommand(String file) {
        // The quoted path becomes the -c command string, so the shell runs the file as a command.
        return CommandBuilder.of().add(getExecutableName(), "-c").addFile(file);
    }

    @Override
    public String runScriptCommand(ShellControl shellControl, String file) {
        // The file is run directly by path, so it must be executable;
        // createScriptTextFileWriteCommand adds chmod +x for this.
        return fileArgument(file);
    }

    public String sourceScriptCommand(ShellControl shellControl, String file) {
        // The . builtin runs the file in the current shell, so variables and directory changes
        // persist.
        return ". " + fileArgument(file);
    }

    @Override
    public String executeCommandWithShell(String command) {
        // Single-quoting stops the outer shell from expanding the command: echo $HOME becomes sh
        // -c 'echo $HOME' and expands only in the inner shell.
        return getExecutableName() + String.format(" -c %s", literalArgument(command));
    }

    public String getMkdirsCommand(String file) {
        // -p creates missing parent directories and does not fail if the directory already exists.
        return String.format("mkdir -p %s", fileArgument(file));
    }

    @Override
    public CommandControl getFileReadCommand(ShellControl parent, String file) {
        // dd copies the file to stdout using 1024-byte input blocks.
        return parent.command(String.format("dd ibs=1024 if=%s", fileArgument(file)))
                .withExceptionConverter(exceptionConverter());
    }

    public String getPrintWorkingDirectoryCommand() {
        return "pwd";
    }

    @Override
    public StreamCharset getTextCharset() {
        return StreamCharset.UTF8;
    }

    public CommandControl getFileCopyCommand(ShellControl parent, String source, String target) {
        return parent.command(cb -> {
                    // -a copies recursively and preserves attributes, links and timestamps.
                    cb.add("cp", "-a").addFile(source).addFile(target);
                })
                .withExceptionConverter(exceptionConverter());
    }

    public CommandControl getFileMoveCommand(ShellControl parent, String source, String target) {
        return parent.command(cb -> {
                    // -f overwrites an existing target without prompting.
                    cb.add("mv", "-f").addFile(source).addFile(target);
                })
                .withExceptionConverter(exceptionConverter());
    }

    public CommandControl createTextFileWriteCommand(ShellControl parent, String text, String file) {
        return createTextFileWriteCommand(parent, text, file, null);
    }

    @Override
    public CommandControl createScriptTextFileWriteCommand(ShellControl parent, String text, String file) {
        // chmod +x is chained with &&, so it runs only if the heredoc write succeeded.
        return createTextFileWriteCommand(parent, text, file, String.format("chmod +x %s", fileArgument(file)));
    }

    /**
     * Writes the text through a heredoc whose delimiter is a random, quoted UUID. Quoting the
     * delimiter disables expansion in the body, and the random value keeps a text line from ending
     * it early. A newline is added when missing so the delimiter stands on its own line. Example:
     * "a" is sent as "a\n<uuid>".
     */
    private CommandControl createTextFileWriteCommand(ShellControl parent, String text, String file, String after) {
        var s = UUID.randomUUID().toString();
        var command = "cat << '" + s + String.format("' > %s", fileArgument(file)) + (after != null ? " && " + after : "");
        var content = text + (text.endsWith("\n") ? "" : "\n") + s;
        return new ProcessCommandControl(parent, CommandBuilder.ofString(command)) {

            @Override
            public ProcessCommandControl start() {
                // A repeated start returns early; without this check the body would be written to
                // the shell a second time.
                if (running) {
                    return this;
                }

                // The heredoc body is read from the parent shell's input after the command line,
                // so it is written right after the process starts.
                var pc = super.start();
                pc.getParent().writeLine(content);
                return pc;
            }
        };
    }

    /**
     * Each command receives its own new converter instance.
     */
    private ProcessExceptionConverter exceptionConverter() {
        return new PosixExceptionConverter();
    }

    public CommandControl deleteFileOrDirectory(ShellControl parent, String targetFileName) {
        // -r removes directories recursively, and -f skips prompts and does not fail on a missing
        // target.
        return parent.command(String.format("rm -rf %s", fileArgument(targetFileName)))
                .withExceptionConverter(exceptionConverter());
    }

    public String clearDisplayCommand() {
        // If clear fails, the escape sequences move the cursor home and erase the screen.
        return "clear || printf \"\\e[1;1H\\e[2J\"";
    }

    @Override
    public ShellLaunchCommand getLaunchCommand() {
        // Both the local and the login launch use -l, so the shell starts as a login shell.
        return new ShellLaunchCommand() {
            @Override
            public List<String> localCommand() {
                return List.of(getExecutableName(), "-l");
            }

            @Override
            public List<String> loginCommand(OsType.Any edition) {
                return List.of(getExecutableName(), "-l");
            }

            @Override
            public String inlineCdCommand(String directory) {
                // The leading : is a no-op, then cd to the single-quoted directory, then the login
                // command, then the passthrough exit. The whole chain is double-quoted as the -c
                // argument.
                var inner = ":;cd '" + directory + "';" + loginCommand() + ";" + getPassthroughExitCommand();
                return getExecutableName() + " -c \"" + inner + "\"";
            }
        };
    }

    @Override
    public ShellDumbMode getDumbMode() {
        return new ShellDumbMode() {

            @Override
            public void prepareDumbInit(ShellControl control) {
                // Dumb mode turns colors off, declares a dumb terminal and fixes the locale to
                // C.UTF-8, so output is plain text in a known encoding.
                control.writeLine(getSetEnvironmentVariableCommand("NO_COLOR","true"));
                control.writeLine(getSetEnvironmentVariableCommand("TERM", "dumb"));
                control.writeLine(getSetEnvironmentVariableCommand("LC_ALL", "C.UTF-8"));
                control.writeLine(getSetEnvironmentVariableCommand("LANG", "C.UTF-8"));
                control.writeLine(getSetEnvironmentVariableCommand("LANGUAGE", "C.UTF-8"));
            }
        };
    }

    @Override
    public CommandControl createFileExistsCommand(ShellControl parent, String file) {
        // test -f succeeds only for an existing regular file.
        return parent.command(String.format("test -f %s", fileArgument(file)))
                .withExceptionConverter(exceptionConverter());
    }

    public CommandControl symbolicLink(ShellControl pc, String file, String target) {
        // ln -s TARGET FILE creates a link named file that points at target; both are pre-quoted
        // and added as raw words.
        return pc.command(
                CommandBuilder.of().add("ln", "-s").add(fileArgument(target)).add(fileArgument(file)));
    }

    public CommandControl getFileDeleteCommand(ShellControl parent, String file) {
        return parent.command(cb -> {
                    // -f makes a missing file succeed instead of failing.
                    cb.add("rm", "-f").addFile(file);
                })
                .withExceptionConverter(exceptionConverter());
    }

    public CommandControl getFileTouchCommand(ShellControl parent, String file) {
        return parent.command(cb -> {
                    // touch creates the file if it is missing, otherwise it updates its
                    // timestamps.
                    cb.add("touch").addFile(file);
                })
                .withExceptionConverter(exceptionConverter());
    }

    @Override
    public String getWhichCommand(String command) {
        // which exits nonzero when the command is not found on PATH.
        return String.format("which %s", fileArgument(command));
    }

    @Override
    public Charset determineCharset(ShellControl parent) {
        // UTF-8 is returned without querying the shell.
        return StandardCharsets.UTF_8;
    }

    @Override
    public NewLine getNewLine() {
        return NewLine.LF;
    }

    @Override
    public boolean doesEchoInputByDefault() {
        return false;
    }

    /**
     * Reads a whole line into PROMPT_KEY, so plain sh waits for Enter; Bash and Zsh override this
     * to read a single key silently.
     */
    protected String readKeyCommand() {
        return "read PROMPT_KEY";
    }

    /**
     * Paths may start with ~, since applyInitFileCommand emits them unquoted.
     */
    public abstract List<String> getDefaultInitFiles(ShellControl proc);

    @EqualsAndHashCode
    @ToString
    public static final class Csh extends Sh {

        @Override
        public String getId() {
            return "csh";
        }

        @Override
        public String getExecutableName() {
            return "csh";
        }

        @Override
        public String terminalInitCommand(ShellControl sc, String tempScript, boolean exit) {
            // sh is started with ENV pointing at the temporary init script, through an exec script
            // written in the sh dialect.
            var base = "ENV=" + tempScript + " sh";
            var script = ScriptHelper.createExecScript(ShellDialects.SH, sc, base);
            return "sh " + script.toString();
        }

        @Override
        public ShellDumbMode getDumbMode() {
            return new CshDumbMode();
        }

        @Override
        public String executeCommandWithShell(String command) {
            return "sh" + String.format(" -c %s", fileArgument(command));
        }

        @Override
        public String prepareScriptContent(ShellControl shellControl, String content) {
            // Scripts mentioning askpass get an sh shebang with a POSIX unset. All others run
            // under csh and clear ENV with setenv, the csh syntax.
            if (content.contains("askpass") || content.contains("SUDO_ASKPASS")) {
                return "#!/usr/bin/env sh\n"
                        + unsetEnvironmentVariableCommand("ENV") + "\n"
                        + content + "\n";
            }

            return "#!/usr/bin/env " + getExecutableName() + "\n"
                    + "setenv ENV ''" + "\n"
                    + content + "\n";
        }

        @Override
        public String getDisplayName() {
            return "csh";
        }
    }

    @EqualsAndHashCode
    @ToString
    public static final class Zsh extends PosixDialect {

        @Override
        public String getId() {
            return "zsh";
        }

        @Override
        protected String readKeyCommand() {
            // read -k reads one key into REPLY, -s keeps it from echoing and -r disables backslash
            // handling; the key is then copied into PROMPT_KEY.
            return "read -rsk;PROMPT_KEY=\"$REPLY\"";
        }

        @Override
        public String getExecutableName() {
            return "zsh";
        }

        @Override
        public String queryVersion(ShellControl shellControl) {
            return shellControl.command("echo \"zsh v$ZSH_VERSION\"").readStdoutOrThrow();
        }

        @Override
        public List<String> getDefaultInitFiles(ShellControl proc) {
            // Lists zsh's startup files in the order zsh reads them.
            return List.of("~/.zshenv", "/etc/zprofile", "~/.zprofile", "~/.zshrc", "~/.zlogin");
        }

        @Override
        public String getPauseCommand() {
            // read -sk waits for any single key without echoing it.
            return String.format("echo \"%s\"; read -sk", PAUSE_PROMPT);
        }

        @Override
        public FilePath getInitFileName(ShellControl sc, int id) {
            // A per-id subdirectory can serve as ZDOTDIR, from which zsh reads .zshrc, so the init
            // file must have that exact name.
            var ad = ShellTemp.getSubDirectory(sc, String.valueOf(id), "zsh");
            return ad.join(".zshrc");
        }

        @Override
        public String terminalInitCommand(ShellControl sc, String tempScript, boolean exit) {
            // ZDOTDIR is set to the directory holding tempScript so zsh loads that .zshrc. The
            // assignments apply only to the started zsh process.
            var base = "POWERLEVEL9K_INSTANT_PROMPT=off DISABLE_AUTO_UPDATE=true ZSH_DISABLE_COMPFIX=true ZDOTDIR="
                    + FilePath.of(tempScript).getParent() + " zsh";
            var script = ScriptHelper.createExecScript(ShellDialects.SH, sc, base);
            return "sh " + script;
        }

        @Override
        public String prepareScriptContent(ShellControl shellControl, String content) {
            // ZDOTDIR is unset so scripts do not inherit the temporary init directory.
            return "#!/usr/bin/env " + getExecutableName() + "\n"
                    + unsetEnvironmentVariableCommand("ZDOTDIR") + "\n"
                    + content + "\n";
        }

        @Override
        public ShellDumbMode getDumbMode() {
            var base = super.getDumbMode();
            return new ShellDumbMode() {

                @Override
                public void prepareDumbInit(ShellControl control) {
                    // Runs the base's inline shell switch rather than its dumb init, then sources
                    // ~/.zshrc if present. It then unloads zsh/stat, whose builtin stat would
                    // otherwise shadow the external stat that queryFileSize calls.
                    base.prepareInlineShellSwitch(control);
                    control.writeLine("test -f ~/.zshrc && . ~/.zshrc");
                    control.writeLine("zmodload -u zsh/stat");
                }
            };
        }

        @Override
        public String getDisplayName() {
            return "zsh";
        }
    }

    @EqualsAndHashCode
    @ToString
    public static final class Bash extends PosixDialect {

        @Override
        public String getId() {
            return "bash";
        }

        @Override
        protected String readKeyCommand() {
            return "read -rs -n 1 PROMPT_KEY";
        }

        @Override
        public String getExecutableName() {
            return "bash";
        }

        @Override
        public String queryVersion(ShellControl shellControl) {
            // BASH_VERSINFO holds major, minor and patch numbers, giving output such as "bash
            // v5.2.15".
            var echo = "echo \"bash v${BASH_VERSINFO[0]}.${BASH_VERSINFO[1]}.${BASH_VERSINFO[2]}\"";
            return shellControl.command(echo).readStdoutOrThrow();
        }

        @Override
        public List<String> getDefaultInitFiles(ShellControl proc) {
            // Mirrors bash login start-up: /etc/profile, then the first of ~/.bash_profile,
            // ~/.bash_login or ~/.profile, then ~/.bashrc. Example: with only ~/.profile present,
            // the result is [/etc/profile, ~/.profile, ~/.bashrc]. Inserting at index 1 places the
            // chosen file between the other two.
            var home = proc.view().userHome();
            var list = new ArrayList<>(List.of("/etc/profile", "~/.bashrc"));
            if (proc.view().fileExists(home.join(".bash_profile"))) {
                list.add(1, "~/.bash_profile");
            } else if (proc.view().fileExists(home.join(".bash_login"))) {
                list.add(1, "~/.bash_login");
            } else {
                list.add(1, "~/.profile");
            }
            return list;
        }

        @Override
        public String getPauseCommand() {
            // -p shows the prompt, -s hides input and -n 1 returns after one character.
            return String.format("read -rsp \"%s\" -n 1 key", PAUSE_PROMPT);
        }

        @Override
        public String terminalInitCommand(ShellControl sc, String tempScript, boolean exit) {
            // --rcfile makes interactive bash read tempScript in place of ~/.bashrc.
            return "bash --rcfile " + tempScript;
        }

        @Override
        public String getDisplayName() {
            return "bash";
        }
    }

    @EqualsAndHashCode
    @ToString
    public static final class Dash extends Sh {

        @Override
        public String getId() {
            return "dash";
        }

        @Override
        public String getExecutableName() {
            return "dash";
        }

        @Override
        public String getDisplayName() {
            return "dash";
        }
    }

    @EqualsAndHashCode
    @ToString
    public static final class Ash extends Sh {

        @Override
        public String getId() {
            return "ash";
        }

        @Override
        public String getExecutableName() {
            return "ash";
        }

        @Override
        public String getDisplayName() {
            return "ash";
        }
    }

    @EqualsAndHashCode
    @ToString
    public static class Sh extends PosixDialect {

        @Override
        public ShellDumbMode getDumbMode() {
            var base = super.getDumbMode();
            return new ShellDumbMode() {

                @Override
                public void prepareDumbInit(ShellControl control) {
                    // Only on a local macOS control, the output of Homebrew's shellenv is
                    // evaluated to set up its environment in the shell.
                    base.prepareInlineShellSwitch(control);

                    if (control.isLocal() && control.getOsType() == OsType.MACOS) {
                        control.writeLine("eval $(/opt/homebrew/bin/brew shellenv)");
                    }
                }
            };
        }

        @Override
        public ShellLaunchCommand getLaunchCommand() {
            var base = super.getLaunchCommand();
            return new ShellLaunchCommand() {
                @Override
                public List<String> localCommand() {
                    return base.localCommand();
                }

                @Override
                public List<String> loginCommand(OsType.Any edition) {
                    // On BSD, sh is started without the -l flag; every other edition uses the base
                    // login command.
                    if (edition == OsType.BSD) {
                        return List.of(getExecutableName());
                    }
                    return base.loginCommand(edition);
                }

                @Override
                public String inlineCdCommand(String directory) {
                    return base.inlineCdCommand(directory);
                }
            };
        }

        @Override
        public CommandBuilder launchAsnyc(CommandBuilder builder) {
            // The brace group puts nohup after the environment assignments via assembleCommand, so
            // they apply to it. Unlike the base version there is no disown. The group is followed
            // by a 0.1 second sleep.
            return CommandBuilder.of()
                    .add("{")
                    .add(control -> assembleCommand("nohup", builder.buildEnvironmentVariables(control)))
                    .add(control -> builder.buildBase(control))
                    .add("</dev/null")
                    .add("&>/dev/null")
                    .add("&")
                    .add("}")
                    .add(";", "sleep", "0.1");
        }

        @Override
        public String getId() {
            return "sh";
        }

        @Override
        public String getExecutableName() {
            return "sh";
        }

        @Override
        public boolean isCompatibleTo(ShellDialect other) {
            // Every PosixDialect counts as compatible with sh.
            return other instanceof PosixDialect;
        }

        @Override
        public String queryVersion(ShellControl shellControl) {
            // sh exposes no version here, so null is returned.
            return null;
        }

        @Override
        public String prepareScriptContent(ShellControl shellControl, String content) {
            // ENV is cleared, since terminalInitCommand uses it to point at the temporary init
            // script.
            return "#!/usr/bin/env " + getExecutableName() + "\n"
                    + unsetEnvironmentVariableCommand("ENV") + "\n"
                    + content + "\n";
        }

        @Override
        public List<String> getDefaultInitFiles(ShellControl proc) {
            // The rc name is derived from the executable, for example ~/.dashrc for dash.
            return List.of("/etc/profile", "~/.profile", "~/." + getExecutableName() + "rc");
        }

        @Override
        public String getPauseCommand() {
            // read ans waits until Enter is pressed.
            return String.format("echo \"%s\"; read ans", PAUSE_PROMPT);
        }

        @Override
        public String terminalInitCommand(ShellControl sc, String tempScript, boolean exit) {
            // ENV points the interactive shell at tempScript; unlike Csh, the exec script uses
            // this dialect itself.
            var base = "ENV=" + tempScript + " " + getExecutableName();
            var script = ScriptHelper.createExecScript(this, sc, base);
            return getExecutableName() + " " + script.toString();
        }

        @Override
        public String getDisplayName() {
            return "sh";
        }
    }

    @EqualsAndHashCode
    @ToString
    public static final class Opnsense extends Sh {

        @Override
        public String getId() {
            return "opnsense";
        }

        @Override
        public String getExecutableName() {
            return "opnsense-shell";
        }

        @Override
        public String getDisplayName() {
            return "opnsense";
        }

        @Override
        public ShellDumbMode getDumbMode() {
            // Replaces the POSIX dumb-mode setup with OpnsenseDumbMode.
            return new OpnsenseDumbMode();
        }
    }

    @EqualsAndHashCode
    @ToString
    public static final class PfSense extends Sh {

        @Override
        public String getId() {
            return "pfsense";
        }

        @Override
        public String getExecutableName() {
            return "pfsense-shell";
        }

        @Override
        public String getDisplayName() {
            return "pfSense";
        }

        @Override
        public ShellDumbMode getDumbMode() {
            // Replaces the POSIX dumb-mode setup with PfSenseDumbMode.
            return new PfSenseDumbMode();
        }
    }
}
