/*
 * Builds the cmd.exe command lines that a shell session runs, and wraps them into CommandControl
 * objects through the ShellControl passed in. It covers argument quoting, file and directory
 * operations, environment handling, batch script preparation, terminal launch scripts and
 * directory listings. Many methods build on each other: fileArgument underlies cd, mkdir, which,
 * move and delete, and escapePath swaps a path prefix for %USERPROFILE% or %TEMP% when the literal
 * path is non-ASCII and would otherwise need a script file. Byte-exact file reads and writes go
 * through PowerShell, preferring pwsh, and text writes are sent as base64. listFiles parses the
 * output of for loops back into FileEntry records, keeping date-format state across lines.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.NewLine;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellLaunchCommand;
import io.miraria.core.FileInfo;
import io.miraria.core.FileKind;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.StreamCharset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

/**
 * Provides access to the cmd.exe Windows command interpreter
 */
@EqualsAndHashCode
@ToString
public final class CmdDialect implements ShellDialect {

    /**
     * Candidate layouts for the %~tG timestamp that listFiles tries in this order. The instances
     * are static and shared across listings, so listFiles locks each one while it parses.
     */
    private static final List<SimpleDateFormat> dateFormats = List.of(new SimpleDateFormat("MM/dd/yyyy hh:mm a"), new SimpleDateFormat("dd/MM/yyyy HH:mm"));

    private final ShellLaunchCommand launchCommand = new ShellLaunchCommand() {

        // Caches whether the resolved cmd path is a regular file. It is filled on the first
        // localCommand call and reused after that, even if ComSpec changes later.
        private Boolean regularFile;

        @Override
        public List<String> localCommand() {
            Path f;
            // ComSpec is stripped before parsing. An unparsable value falls back to
            // SystemRoot\System32\cmd.exe, and if that path is not a regular file the bare name
            // "cmd" is returned for a PATH lookup.
            var env = System.getenv("ComSpec");
            try {
                f = env != null ? Path.of(env.strip()) : null;
            } catch (InvalidPathException ignored) {
                f = null;
            }
            if (f == null) {
                f = AppSystemInfo.ofWindows().getSystemRoot().resolve("System32", "cmd.exe");
            }
            if (regularFile == null) {
                regularFile = Files.isRegularFile(f);
            }
            return List.of(regularFile ? f.toString() : "cmd");
        }

        @Override
        public String inlineCdCommand(String d) {
            // A caret before each space stops cmd from splitting the directory. The following &
            // operators chain the remaining commands after the cd.
            var start = "cd /D " + d.replaceAll(" ", "^ ");
            // The caret escaping keeps "C:\My Dir" in one token as "C:\My^ Dir". The login shell
            // starts next, and then the passthrough exit command.
            var command = start + "&" + loginCommand() + "&" + CmdDialect.this.getPassthroughExitCommand();
            // The whole chain is wrapped in one quoted /c argument, so the & operators belong to
            // the inner cmd and not to the shell that launches it.
            return "cmd /c \"" + command + "\"";
        }

        @Override
        public List<String> loginCommand(OsType.Any osType) {
            return List.of("cmd");
        }
    };

    public String unsetEnvironmentVariableCommand(String s) {
        // In cmd, assigning an empty value removes the variable. For example, NO_COLOR gives set
        // "NO_COLOR=".
        return "set \"" + s + "=\"";
    }

    @Override
    public CommandBuilder launchAsnyc(CommandBuilder builder) {
        // start takes its first quoted argument as the window title. The empty "" fills that slot,
        // so a quoted executable in the built command is not mistaken for a title. The environment
        // variables are copied from the original builder.
        return CommandBuilder.of()
                .environment(builder.getEnvironmentVariables())
                .add("start").addQuoted("").add(control -> builder.buildBase(control));
    }

    public String terminalLauncherScript(UUID request, String dialectLaunch, boolean clearScreen) {
        var port = AppBeaconServer.get().getPort();
        var cli = AppInstallation.ofCurrent().getCliExecutablePath();
        // Reads one keypress through the replace /u /w trick. The PREFIX text keeps the comparison
        // valid when no character is captured, and only "r" jumps back to :start.
        var prompt =
                """
                echo Press [r] to restart or any other key to close this session ...
                For /F "skip=1 Usebackq Tokens=* Delims=" %%F in (`"replace ? . /u /w"`) Do @Set "Key=PREFIX%%F"
                if "%Key%"=="PREFIXr" (GOTO start)
                """;
        // After formatted, this reads IF %ERRORLEVEL% NEQ 0 (...), so the restart prompt appears
        // only after a failure. The %%F inside prompt is an argument and is not reprocessed, so it
        // stays the batch-file loop variable.
        var promptAlt = "IF %%ERRORLEVEL%% NEQ 0 (\n%s\n)\n".formatted(prompt.strip());
        // formatted turns %% into % and %%%% into %%, so the batch file gets %ERRORLEVEL% and the
        // loop variable %%i. The errorlevel of terminal-wait is saved in R before any other
        // command can overwrite it. terminal-launch prints a file path, which is CALLed only if it
        // exists.
        return """
                :start
                %s
                "%s" terminal-wait --port %s --request %s
                set "R=%%ERRORLEVEL%%"
                IF %%R%% NEQ 0 (GOTO end)

                FOR /F "delims=" %%%%i IN ('"%s" terminal-launch --port %s --request %s') DO set "FILE=%%%%i"
                IF NOT EXIST "%%FILE%%" (GOTO end)
                CALL "%%FILE%%"

                :end
                %s
                TITLE Exited
                echo Shell session has ended
                exit
                """
                .formatted(
                        changeTitleCommand(dialectLaunch),
                        cli,
                        port,
                        request.toString(),
                        cli,
                        port,
                        request.toString(),
                        clearScreen ? prompt : promptAlt);
    }

    @Override
    public String getExecutableName() {
        return "cmd";
    }

    @Override
    public String getCatchAllVariable() {
        return "%*";
    }

    @Override
    public String queryVersion(ShellControl pc) {
        // The ComSpec path is read from the shell first. Each backslash is then doubled, for
        // example C:\x becomes C:\\x, because the WQL name filter of wmic needs escaped
        // backslashes.
        var wmic = pc.command("wmic datafile where name=\"" + pc.executeSimpleStringCommand(pc.getShellDialect().getPrintEnvironmentVariableCommand("ComSpec")).replaceAll("\\\\", "$0$0") + "\" get Version /value")
                .readStdoutIfPossible();
        // When wmic is unavailable or fails, null is returned instead of a version.
        if (wmic.isEmpty()) {
            return null;
        }

        var versionString = wmic.get().replace("Version=", "").strip();
        return "cmd v" + versionString;
    }

    public CommandControl queryFileSize(ShellControl proc, String file) {
        return proc.command(escapePercents("for %%I in (%s) do @(if exist %%I (echo %%~zI) else (CALL))".formatted(fileArgument(file)), null));
    }

    public long queryDirectorySize(ShellControl proc, String directory) {
        var out = proc.command(CommandBuilder.of().add("dir", "/s").addFile(directory)).readStdoutOrThrow();
        // The last line of dir /s output reports free space, and the line before it holds the
        // total, such as "  12 File(s)  1,234,567 bytes". The second-to-last token, 1,234,567,
        // becomes 1234567 once non-digits are removed.
        var l = out.strip().lines().toList();
        // Output with fewer than two lines gives a size of 0 instead of failing.
        if (l.size() < 2) {
            return 0;
        }

        var summaryLine = l.get(l.size() - 2);

        var split = summaryLine.split("\\s+");
        var sizeString = split[split.length - 2];
        return Long.parseLong(sizeString.replaceAll("\\D", ""));
    }

    public CommandControl prepareUserTempDirectory(ShellControl pc, String dir) {
        return pc.command(getMkdirsCommand(dir));
    }

    public FilePath getInitFileName(ShellControl sc, int pid) {
        // The pid keeps init scripts of concurrent sessions apart. The .bat ending makes cmd run
        // the file as a batch script.
        return sc.getSystemTemporaryDirectory()
                .join("miraria-" + pid + ".bat");
    }

    @Override
    public CommandControl directoryExists(ShellControl sc, String d) {
        FilePath dirPath = FilePath.of(d);
        // "dir\*" exists only when the path is a directory, so a regular file with the same name
        // does not count.
        var dirStar = dirPath.toDirectory() + "\\*";
        var escapedCondition = "\"" + dirStar + "\"";
        // ECHO: succeeds with a blank line, while (CALL) with no argument sets errorlevel 1. The
        // exit code therefore carries the answer.
        return sc.command(String.format("(if exist %s (ECHO:) else (CALL))", escapedCondition));
    }

    public CommandControl evaluateExpression(ShellControl pc, String expression) {
        return pc.command("echo " + expression);
    }

    public CommandControl resolveDirectory(ShellControl sc, String d) {
        // Paths that start with \\ are refused with an expected error before any command runs.
        if (d.startsWith("\\\\")) {
            throw ErrorEventFactory.expected(new UnsupportedOperationException("cmd.exe does not support UNC paths. Use a PowerShell environment instead."));
        }

        // Special characters are caret-escaped, but % is not, so variables such as %TEMP% in d are
        // expanded by the echo.
        return sc.command(getEchoCommand(d, false));
    }

    @Override
    public String literalArgument(String s) {
        // A double quote inside the value is doubled, so a"b becomes "a""b".
        return "\"" + s.replaceAll("[\"]", "\"$0") + "\"";
    }

    @Override
    public String fileArgument(String s) {
        // The first step puts a caret before each % or ^. The second step wraps any caret that is
        // not followed by % in quotes, so a^b becomes a^^b, then a"^^"b, and finally "a"^^"b".
        // 100%x becomes "100^%x".
        s = s.replaceAll("[%^]", "^$0");
        s = s.replaceAll("\\^[^%]", "\"$0\"");
        return "\"" + s + "\"";
    }

    public String quoteArgument(String arg) {
        // Inner quotes are caret-escaped, so say "hi" becomes "say ^"hi^"".
        arg = arg.replaceAll("[\"]", "^$0");
        return "\"" + arg + "\"";
    }

    @Override
    public String prepareTerminalEnvironmentCommands() {
        var color = "set TERM=xterm-256color\nset COLORTERM=truecolor";
        var noColor = unsetEnvironmentVariableCommand("NO_COLOR");
        return "%s\n%s\n".formatted(color, noColor);
    }

    @Override
    public String addToPathVariableCommand(List<String> entries, boolean append) {
        var all = String.join(";", entries);
        // With append, entries a and b give %PATH%;a;b, and otherwise a;b;%PATH%. %PATH% is
        // expanded when cmd runs the set.
        var changed = append ? "%PATH%;" + all : all + ";%PATH%";
        return "set \"PATH=" + changed + "\"";
    }

    public String changeTitleCommand(String newTitle) {
        // If the title is longer than two characters and starts with a surrogate, its first two
        // UTF-16 units are dropped before the special characters are escaped.
        return "TITLE " + escapeCmdChars(newTitle.length() > 2 && Character.isSurrogate(newTitle.charAt(0)) ?
                newTitle.substring(2) :
                newTitle);
    }

    @Override
    public CommandControl createStreamFileWriteCommand(ShellControl sc, String file, long size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }

        // An empty target needs no PowerShell: type NUL redirected into the file creates it with
        // zero bytes.
        if (size == 0) {
            return sc.command(CommandBuilder.of().add("type", "NUL", ">").addFile(file));
        }

        // pwsh runs only when where finds it. If pwsh is found but fails, the second where
        // succeeds and || skips Windows PowerShell, so the write is never tried twice. Windows
        // PowerShell runs only when pwsh is absent.
        var pwsh = sc.isLocal()
                ? "(where pwsh >NUL 2>NUL && pwsh " + buildStreamWriteArguments(file, size, false) + ") || (where pwsh >NUL 2>NUL || \"%SystemRoot%\\System32\\WindowsPowerShell\\v1.0\\powershell\" " + buildStreamWriteArguments(file, size, false) + ")"
                :
                // Remote systems keep the Windows PowerShell fallback alive briefly after each chunk
                "(where pwsh >NUL 2>NUL && pwsh " + buildStreamWriteArguments(file, size, false) + ") || (where pwsh >NUL 2>NUL || \"%SystemRoot%\\System32\\WindowsPowerShell\\v1.0\\powershell\" " + buildStreamWriteArguments(file, size, true) + ")";
        var cmd = CommandBuilder.ofString(pwsh);
        return new CmdStreamWriteControl(sc, cmd, null);
    }

    @Override
    public String getCdCommand(String d) {
        return String.format("cd /D %s", fileArgument(d));
    }

    @Override
    public String getScriptFileEnding() {
        return "bat";
    }

    public String assembleCommand(String command, Map<String, String> vars) {
        // Each assignment is inserted at position 0, so the entries end up in reverse iteration
        // order. For example, A=1 with "run" gives set "A=1"&run. Values are not escaped.
        var builder = new StringBuilder(command);
        for (var e : vars.entrySet()) {
            var put =
                    getSetEnvironmentVariableCommand(e.getKey(), e.getValue())
                            + getConcatenationOperator();
            builder.insert(0, put);
        }
        return builder.toString();
    }

    @Override
    public String prepareScriptContent(ShellControl shellControl, String content) {
        // The code page is switched to 65001 (UTF-8) with its output hidden, so non-ASCII script
        // content is read as UTF-8. This matches determineCharset and getTextCharset. CRLF endings
        // suit batch files.
        content = "@echo off\r\n\"%SystemRoot%\\System32\\chcp.com\" 65001 >NUL\r\n" + content + "\r\n";
        return content;
    }

    @Override
    public String environmentVariable(String name) {
        return "%" + name + "%";
    }

    @Override
    public String getConcatenationOperator() {
        return "&";
    }

    public String getDiscardStdoutOperator() {
        return ">NUL";
    }

    public String getDiscardAllOperator() {
        return ">NUL 2>&1";
    }

    @Override
    public String nullStdin(String command) {
        // Redirecting stdin from NUL makes any read by the command hit end of input at once.
        return command + "<NUL";
    }

    @Override
    public ShellDialectAskpass getAskpass() {
        return new CmdAskpassDialect();
    }

    @Override
    public String getSetEnvironmentVariableCommand(String name, String value) {
        // Quoting the whole name=value pair keeps & and trailing spaces inside the value. The
        // value itself is not escaped.
        return "set \"" + name + "=" + value + "\"";
    }

    @Override
    public String getEchoCommand(String s, boolean toStdErr) {
        var start = toStdErr ? "(" : "";
        var echo =
                s.isEmpty()
                        ? "echo:"
                        : "echo " + escapeCmdChars(s).replaceAll("\r\n", "^\r\n") + "";
        // The parenthesised echo is redirected as a whole from stdout to stderr.
        var redirectToStdErr = ")1>&2";
        return start + echo + (toStdErr ? redirectToStdErr : "");
    }

    public String getPrintVariableCommand(String s) {
        // The carets stop % expansion in the first parse, and call parses again and expands the
        // variable then. For X this is (call echo ^%X^%).
        return "(call echo ^%" + s + "^%)";
    }

    public CommandControl printUsernameCommand(ShellControl s) {
        return s.command("echo %USERNAME%");
    }

    @Override
    public String getPrintStartEchoCommand(String content) {
        // Escape the first character of the echoed content
        return "echo " + content.charAt(0) + "^" + content.substring(1);
    }

    @Override
    public Optional<String> executeRobustBootstrapOutputCommand(ShellControl pc, String s) {
        if (pc.getTtyState().isPreservesOutput()) {
            return pc.command(s).readStdoutIfPossible();
        }

        var random1 = UUID.randomUUID().toString();
        var random2 = UUID.randomUUID().toString();
        // Each output line of s is printed between two random markers. Each marker has a caret
        // after its first character, so the echoed command line never holds the marker itself.
        // Outer parentheses are removed because s goes inside ('...'). After formatted, %%g reads
        // %g.
        var checkLine = "FOR /F \"tokens=*\" %%g IN ('%s') do @CALL ECHO %s%%g%s".formatted(s.startsWith("(") && s.endsWith(")") ? s.substring(1, s.length() - 1) : s, random1.charAt(0) + "^" + random1.substring(1), random2.charAt(0) + "^" + random2.substring(1));
        var output = pc.command(checkLine).readStdoutIfPossible();
        if (output.isEmpty()) {
            return output;
        }

        // The match is lazy and DOTALL, and only the first marked segment is returned. When no
        // markers appear, the result is empty.
        var pattern = Pattern.compile(random1 + "(.*?)" + random2, Pattern.DOTALL);
        var matcher = pattern.matcher(output.get());
        if (matcher.find()) {
            return Optional.of(matcher.group(1).strip());
        } else {
            return Optional.empty();
        }
    }

    @Override
    public String getPrintExitCodeCommand(String prefix, String marker, String suffix) {
        // The marker is caret-split like in getPrintStartEchoCommand. ^%errorlevel^% defers
        // expansion to the call re-parse, so the value is the exit code when the echo runs.
        return "(call echo " + prefix + marker.charAt(0) + "^" + marker.substring(1) + "^%" + getExitCodeVariable() + "^%" + suffix
                        + ")";
    }

    @Override
    public int assignMissingExitCode() {
        return 0;
    }

    public CommandBuilder getOpenScriptCommand(String file) {
        return CommandBuilder.of().add("cmd.exe", "/c").addFile(file);
    }

    @Override
    public String terminalInitCommand(ShellControl sc, String file, boolean exit) {
        // /K runs the file and then leaves the interactive session open.
        return "cmd.exe /K \"" + file + "\"";
    }

    @Override
    @SneakyThrows
    public String runScriptCommand(ShellControl sc, String file) {
        // escapePath is tried first, so a non-ASCII path under the home or temp directory can run
        // without a script. Otherwise the file is quoted with fileArgument.
        return escapePath(sc, file).orElseGet(() -> fileArgument(file));
    }

    @SneakyThrows
    public String sourceScriptCommand(ShellControl sc, String file) {
        // CALL makes control return to the current shell after the batch file ends.
        return "CALL " + escapePath(sc, file).orElseGet(() -> fileArgument(file));
    }

    @Override
    public String executeCommandWithShell(String command) {
        return "cmd /C " + command;
    }

    public String getMkdirsCommand(String file) {
        // MKDIR creates missing parent directories too. The if guard turns an existing directory
        // into a no-op.
        return String.format("(if not exist %s MKDIR %s)", fileArgument(file), fileArgument(file));
    }

    @Override
    public CommandControl getFileReadCommand(ShellControl sc, String file) {
        // The PowerShell lines are joined with ";" into one -Command argument. They copy the raw
        // bytes of the file to stdout, and $ErrorActionPreference = 'Stop' makes a missing file
        // fail the command.
        var cmd = "-NoProfile -Command \"" + "$ErrorActionPreference = 'Stop'\n$i = [System.IO.File]::OpenRead(%s)\n$o = [Console]::OpenStandardOutput()\n$i.CopyTo($o)\n$i.Close()\n$o.Close()\n"
                .formatted(ShellDialects.POWERSHELL.fileArgument(file)).lines().collect(Collectors.joining(";")) +
                "\"";
        // The program is chosen when the command is built, from the shell view. pwsh is used if
        // found, otherwise Windows PowerShell through its full path.
        return sc.command(CommandBuilder.of().add(shellControl -> {
            var pwsh = shellControl.view().findProgram("pwsh");
            if (pwsh.isPresent()) {
                return "pwsh " + cmd;
            } else {
                return "\"%SystemRoot%\\System32\\WindowsPowerShell\\v1.0\\powershell\" " + cmd;
            }
        }));
    }

    public String getPrintWorkingDirectoryCommand() {
        return "CD";
    }

    @Override
    public StreamCharset getTextCharset() {
        return StreamCharset.UTF8;
    }

    public CommandControl getFileCopyCommand(ShellControl sc, String sourceFile, String targetFile) {
        return sc.command(cmd -> cmd.add("COPY").addFile(sourceFile).addFile(targetFile));
    }

    public CommandControl getFileMoveCommand(ShellControl sc, String sourceFile, String targetFile) {
        var sourceF = FilePath.of(sourceFile).removeTrailingSlash();
        var targetF = FilePath.of(targetFile).removeTrailingSlash();
        var sourceEscaped = fileArgument(sourceF);
        var targetEscaped = fileArgument(targetF);

        // When the paths differ only in case, MOVE runs without the existence check, because the
        // target "exists" as the source itself.
        if (sourceFile.equalsIgnoreCase(targetFile)) {
            return sc.command("MOVE /Y %s %s".formatted(sourceEscaped, targetEscaped));
        }

        // In all other cases an existing target is never overwritten: (CALL) fails the command
        // instead.
        return sc.command("(if not exist %s (MOVE /Y %s %s) else (CALL))".formatted(fileArgument(targetFile), sourceEscaped, targetEscaped));
    }

    @Override
    public boolean requiresScript(String content) {
        if (ShellDialect.super.requiresScript(content)) {
            return true;
        }

        // Non-ASCII content also requires a script file
        for (char c : content.toCharArray()) {
            // For example, é (233) makes the content need a script, which escapePercents and
            // escapePath depend on.
            if (c > 127) {
                return true;
            }
        }

        return false;
    }

    @SneakyThrows
    public CommandControl createTextFileWriteCommand(ShellControl sc, String content, String file) {
        // Without preferences, or with certutil disabled, the base64 text is decoded by Windows
        // PowerShell and written with Write-Host -NoNewLine into the redirected file. After
        // formatted, %%SystemRoot%% reads %SystemRoot%.
        if (AppPrefs.get() == null || AppPrefs.get().disableCertutilUse().get()) {
            var base64content = new String(Base64.getEncoder().encode(content.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            return sc.command("\"%%SystemRoot%%\\System32\\WindowsPowerShell\\v1.0\\powershell\" -NoProfile -Command \"$data=[System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('%s'));Write-Host -NoNewLine $data\" > %s".formatted(base64content, fileArgument(file)));
        }

        // Write the base64 content to a temporary file, decode it with certutil and delete the temporary file
        var base64content = new String(Base64.getEncoder().encode(content.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        var fileEscaped = escapePath(sc, file).orElseGet(() -> fileArgument(file));
        var tmpFileEscaped = escapePath(sc, file).map(s -> s + ".tmp").orElseGet(() -> fileArgument(file + ".tmp"));
        // certutil -f overwrites an existing target. The .tmp file next to the target is deleted
        // after decoding.
        return sc.command(String.format(
                "%s> %s"
                        + " & \"%%SystemRoot%%\\System32\\certutil\" -f -decode %s %s"
                        + " & DEL /f /q %s",
                getEchoCommand(base64content, false), tmpFileEscaped, tmpFileEscaped, fileEscaped, tmpFileEscaped));
    }

    @Override
    @SneakyThrows
    public CommandControl createScriptTextFileWriteCommand(ShellControl sc, String content, String file) {
        return createTextFileWriteCommand(sc, content, file);
    }

    public CommandControl deleteFileOrDirectory(ShellControl sc, String file) {
        // A path whose "\*" exists is a directory and is removed with rd /s /q. Otherwise DEL
        // runs, and if the file still exists, (CALL) fails the command. A missing file counts as
        // success.
        var del = "(if exist %s (rd /s /q %s) else (DEL /f /q %s & if exist %s (CALL) else (ECHO:)))";
        var escFile = fileArgument(file);
        var escDirectory = fileArgument(file + "\\*");
        return sc.command(String.format(del, escDirectory, escFile, escFile, escFile));
    }

    public String clearDisplayCommand() {
        // No clear-screen command is provided, so callers get null.
        return null;
    }

    @Override
    public String getPauseCommand() {
        // pause prints its own prompt, which is hidden here and replaced by the message.
        return "echo Press enter to close this session ...&pause >NUL";
    }

    @Override
    public ShellLaunchCommand getLaunchCommand() {
        // Returns one shared instance, so its cached regular-file check lasts as long as this
        // dialect object.
        return launchCommand;
    }

    @Override
    public ShellDumbMode getDumbMode() {
        return new CmdDumbMode();
    }

    @Override
    public CommandControl createFileExistsCommand(ShellControl sc, String file) {
        // The command succeeds only when the file exists and "file\*" does not, so directories
        // count as missing.
        var dir = FilePath.of(file).toDirectory() + "\\*";
        var dirEscaped =
                escapePath(sc, dir).orElse("\"" + dir + "\"");

        var argEscapedDir = String.format("if not exist %s (ECHO:) else (CALL)", dirEscaped);
        var argEscapedFile = escapePath(sc, file).orElse(fileArgument(file));

        return sc.command(String.format("(if exist %s (%s) else (CALL))", argEscapedFile, argEscapedDir));
    }

    public CommandControl symbolicLink(ShellControl sc, String linkFile, String targetFile) {
        throw new UnsupportedOperationException();
    }

    public CommandControl getFileDeleteCommand(ShellControl sc, String file) {
        // /f also deletes read-only files, and /q suppresses the prompt.
        return sc.command(cmd -> cmd.add("DEL", "/f", "/q").addFile(file));
    }

    public CommandControl getFileTouchCommand(ShellControl sc, String file) {
        // Copying the NUL device produces an empty file.
        return sc.command(cmd -> cmd.add("COPY", "NUL").addFile(file));
    }

    @Override
    public String getWhichCommand(String s) {
        return String.format("WHERE %s", fileArgument(s));
    }

    @Override
    public Charset determineCharset(ShellControl sc) {
        return StandardCharsets.UTF_8;
    }

    @Override
    public NewLine getNewLine() {
        return NewLine.CRLF;
    }

    @Override
    public String getId() {
        return "cmd";
    }

    @Override
    public String getDisplayName() {
        return "cmd";
    }

    @Override
    public boolean doesEchoInputByDefault() {
        return true;
    }

    private static String buildStreamWriteArguments(String file, long size, boolean keepAlive) {
        // Reads stdin in chunks and writes it to the file until size bytes are written or input
        // ends. Single quotes are doubled for the PowerShell literal, so it's.txt becomes
        // 'it''s.txt'. keepAlive adds a 50 ms sleep after each chunk.
        return "-NoProfile -Command \"$ErrorActionPreference = 'Stop';$i = [Console]::OpenStandardInput();$o = [System.IO.File]::Create('%s');$left=[long] %s;$buffer = new-object byte[] 33668;while (($left -gt 0) -and ($read = $i.Read($buffer, 0, [math]::Min([long] 33668, $left)))) {$o.Write($buffer, 0, $read);$left=[math]::Max($left - $read, 0)%s};$o.Close()\"".formatted(file.replaceAll("'", "''"), size, keepAlive ? ";Start-Sleep -Milliseconds 50" : "");
    }

    public String escapeCmdChars(String s) {
        // % is left alone, so variables still expand after escaping.
        return s.replaceAll("[&^|<>\"]", "^$0");
    }

    public String getExitCodeVariable() {
        return "errorlevel";
    }

    private String escapePercents(String command, String file) {
        // Commands that need a script run from a batch file, where a single % is consumed.
        // Doubling turns %~zI into %%~zI.
        if (requiresScript(command) || file != null && requiresScript(file)) {
            return command.replaceAll("%", "%%");
        }

        return command;
    }

    private Optional<String> escapePath(ShellControl sc, String file) {
        // Only Windows targets are rewritten, and only paths that need a script. An ASCII path
        // returns empty and callers fall back to fileArgument.
        if (sc.getOsType() != OsType.WINDOWS) {
            return Optional.empty();
        }

        var requiresScript = requiresScript(file);
        if (!requiresScript) {
            return Optional.empty();
        }

        // Check if we are in user home
        if (file.startsWith(sc.view().userHome().toString())) {
            var replacement = Matcher.quoteReplacement("%USERPROFILE%");
            var start = file.replace(sc.view().userHome().toString(), replacement);
            if (!requiresScript(start)) {
                return Optional.of("\"" + start + "\"");
            }
        }

        // Check if we are in usual user directory
        var homeDrive = sc.isLocal() ? System.getenv("HOMEDRIVE") : sc.view().getEnvironmentVariable("HOMEDRIVE");
        if (homeDrive == null || homeDrive.isEmpty()) {
            // C: is assumed when HOMEDRIVE is unset or empty.
            homeDrive = "C:";
        }

        var username = sc.isLocal() ? System.getProperty("user.name") : sc.view().user();
        var pattern = Pattern.compile(homeDrive + "\\\\Users\\\\([^\\\\]+)");
        var matcher = pattern.matcher(file);
        // The folder name captured after Users must equal the user name exactly. replaceFirst then
        // swaps the whole drive\Users\name prefix.
        if (matcher.find() && username.equals(matcher.group(1))) {
            var replacement = Matcher.quoteReplacement("%USERPROFILE%");
            var start = matcher.replaceFirst(replacement);
            if (!requiresScript(start)) {
                return Optional.of("\"" + start + "\"");
            }
        }

        // Check if we are in temp directory
        var tempDir = sc.getSystemTemporaryDirectory().toString();
        // An empty temp path is skipped because every path starts with an empty string.
        if (!tempDir.isEmpty() && file.startsWith(tempDir)) {
            var replacement = Matcher.quoteReplacement("%TEMP%");
            var start = file.replace(tempDir, replacement);
            if (!requiresScript(start)) {
                return Optional.of("\"" + start + "\"");
            }
        }

        return Optional.empty();
    }

    public Stream<String> listRoots(ShellControl sc) {
        // First try to scan drives with fsutil
        var fsutil = sc.command("fsutil fsinfo drives").readStdoutIfPossible();
        if (fsutil.isPresent()) {
            // fsutil prints the drives separated by spaces after a label. Only tokens shaped like
            // X:\ are kept.
            return Arrays.stream(fsutil.get().split(" ")).filter(d -> d.matches("\\w:\\\\"));
        }

        var wmic = sc.command(CommandBuilder.of().add("wmic", "logicaldisk", "get", "caption")).readStdoutIfPossible();
        if (wmic.isPresent()) {
            // The first wmic line is the header. Each caption such as C: gets a trailing
            // backslash, giving C:\.
            return wmic.get().lines().skip(1).filter(l -> !l.isBlank()).map(s -> s.strip() + "\\");
        }

        // Just assume that the OS drive exists
        return Stream.of("C:\\");
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fileSystem, ShellControl sc, String directory, boolean recursive) {
        var f = FilePath.of(directory);
        // Each match prints full path|time|size|attributes, with ^| keeping the pipes literal. If
        // recursive is false, only the entry named by directory is matched, from its parent
        // directory.
        var command = String.format(
                "(for %%G in (%s) do @echo %s)",
                recursive ? "*" : f.getFileName(),
                "%~fG" + "^|" + "%~tG" + "^|" + "%~zG" + "^|" + "%~aG");
        var directories = String.format(
                "(for /D %%G in (*) do @echo %s)",
                "%~fG" + "^|" + "%~tG" + "^|" + "%~zG" + "^|" + "%~aG");
        // Wildcard for loops skip hidden entries, so a third pass lists them through dir /B /A:h.
        // Errors from that pass are discarded.
        var hidden = String.format(
                "(for /F \"delims=\" %%G in ('dir /B /A:h 2^>NUL') do @echo %s) 2>NUL",
                "%~fG" + "^|" + "%~tG" + "^|" + "%~zG" + "^|" + "%~aG");
        var control = sc.command(escapePercents(
                command
                        + (recursive
                                ? getConcatenationOperator() + directories + getConcatenationOperator() + hidden
                                : ""),
                directory))
                .withWorkingDirectory(recursive ? f : f.getParent())
                .start();
        // State shared across lines: null means no format has been tried yet, true means
        // firstDateFormat is in use, and false means dates are left null for the rest of the
        // listing.
        AtomicReference<Boolean> firstDateParsed = new AtomicReference<>();
        AtomicReference<SimpleDateFormat> firstDateFormat = new AtomicReference<>();
        var reader = new FileEntryReader(control, line -> {
            var split = line.split("\\|");
            // A line with fewer than four fields yields null instead of an entry.
            if (split.length < 4) {
                return null;
            }

            Instant lastModified = null;
            if (firstDateParsed.get() == null) {
                for (var format : dateFormats) {
                    try {
                        synchronized (format) {
                            lastModified = format.parse(split[1]).toInstant();
                        }
                        firstDateFormat.set(format);
                        break;
                    } catch (Exception ignored) {
                    }
                }
                firstDateParsed.set(firstDateFormat.get() != null);
            } else if (firstDateParsed.get()) {
                try {
                    synchronized (firstDateFormat.get()) {
                        lastModified = firstDateFormat.get().parse(split[1]).toInstant();
                    }
                } catch (Exception ignored) {
                    // Once the remembered format fails, later lines no longer try to parse dates.
                    firstDateParsed.set(false);
                }
            }

            var attributes = split[3];
            // A directory attribute string starts with 'd', and 'l' marks a link. Links to
            // directories are not listed.
            var d = attributes.charAt(0) == 'd' ? Boolean.TRUE : Boolean.FALSE;
            var link = attributes.contains("l");
            if (d && link) {
                // Directory symlinks are skipped
                return null;
            }

            var kind = d ? FileKind.DIRECTORY : FileKind.FILE;
            // Only files get a size. A blank size becomes "0", and thousands separators and spaces
            // are removed.
            var size = kind == FileKind.FILE
                    ? split[2].isBlank() ? "0" : split[2].replaceAll("[, ]", "")
                    : null;
            var p = split[0];
            return new FileEntry(fileSystem, FilePath.of(p), lastModified, size, new FileInfo.Windows(attributes), kind);
        }, 0);
        // The stream reads lazily from the running command. Closing it closes the reader, so
        // callers should close the stream.
        return StreamSupport.stream(((Iterable<FileEntry>) () -> reader).spliterator(), false).onClose(reader::close);
    }
}
