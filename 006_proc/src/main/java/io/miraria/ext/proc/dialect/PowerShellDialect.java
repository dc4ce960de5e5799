/*
 * Turns the operations of a generic shell dialect into PowerShell command text, runs some of it,
 * and parses what comes back. Most methods build a string or CommandBuilder with PowerShell
 * quoting and hand it to ShellControl.command, returning an unstarted CommandControl for the
 * caller. A few run the command themselves and parse stdout: version, directory size, drive roots,
 * code page and file listings. Two pieces of state are shared: a cached full-path check inside the
 * launch command, and one static timestamp parser that listFiles uses under a lock. The ${INVALID}
 * marker split is reused by the exit-code, bootstrap and start-echo commands.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.NewLine;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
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
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Implementation for a powershell shell dialect.
 * <p>
 * Note that this is not a normal posix dialect!
 */
@EqualsAndHashCode
@Getter
public class PowerShellDialect implements ShellDialect {

    /**
     * Supplies the command lines that start this shell, either in a given directory, as a login
     * shell, or as the local interactive shell.
     */
    private final ShellLaunchCommand launchCommand = new ShellLaunchCommand() {

        // Starts as null. It caches whether the full System32 powershell.exe path exists, so the
        // file check runs at most once per launch command. The non-Windows-PowerShell branch sets
        // it to false.
        private Boolean useFullPowerShellPath;

        @Override
        public final String inlineCdCommand(String directory) {
            // The directory is single-quoted because the whole script is later wrapped in double
            // quotes. The login shell is followed by the passthrough-exit command, so the outer
            // call finishes after the inner shell does.
            var script = "cd " + PowerShellDialect.this.literalArgument(directory) + ";" + loginCommand() + ";"
                    + PowerShellDialect.this.getPassthroughExitCommand();
            return PowerShellDialect.this.getExecutableName() + " -NoProfile -NoLogo -Command \"" + script + "\"";
        }

        @Override
        public final List<String> localCommand() {
            // Outside Windows no code-page switch is needed, so the executable starts directly
            // without the chcp wrapper.
            if (OsType.ofLocal() != OsType.WINDOWS) {
                return List.of(PowerShellDialect.this.getExecutableName(), "-NoLogo");
            }

            // The relative name is only a placeholder. It is replaced by the absolute System32
            // path when this dialect is Windows PowerShell.
            var path = Path.of("powershell");
            if (PowerShellDialect.this.usesWindowsPowerShell()) {
                path = AppSystemInfo.ofWindows()
                        .getSystemRoot()
                        .resolve("System32", "WindowsPowerShell", "v1.0", "powershell.exe");
                if (useFullPowerShellPath == null) {
                    useFullPowerShellPath = Files.isRegularFile(path);
                }
            } else {
                useFullPowerShellPath = false;
            }

            // The absolute path is used only when the file was found. Otherwise the bare
            // getWindowsExecutable name is used, which "powershell.exe" here, and it is resolved
            // through PATH.
            var pathString = useFullPowerShellPath ? path.toString() : PowerShellDialect.this.getWindowsExecutable();
            // The outer shell switches the console code page to 65001 (UTF-8), discarding chcp's
            // output, then starts a nested shell of the same executable. The trailing exit closes
            // the outer shell once the nested one quits, so the user sees a single session running
            // with UTF-8 output.
            return List.of(
                    pathString,
                    "-NoLogo",
                    "-NoProfile",
                    "-Command",
                    "& \"$env:SystemRoot\\System32\\chcp.com\" 65001 | Out-Null;" + pathString
                            + " -NoProfile -NoLogo;exit");
        }

        // The OS type argument is ignored, so every target gets the same command.
        @Override
        public final List<String> loginCommand(OsType.Any type) {
            return List.of(PowerShellDialect.this.getExecutableName(), "-NoLogo", "-NoProfile");
        }
    };

    public PowerShellDialect() {}

    @Override
    public String getId() {
        return "powershell";
    }

    @Override
    public String getDisplayName() {
        return "powershell";
    }

    @Override
    public String getExecutableName() {
        return "powershell";
    }

    @Override
    public boolean doesEchoInputByDefault() {
        return true;
    }

    /**
     * Compatibility is by type only, so any PowerShellDialect instance, subclasses included,
     * counts as compatible.
     */
    public boolean isCompatibleTo(ShellDialect other) {
        return other instanceof PowerShellDialect;
    }

    @Override
    public String getCatchAllVariable() {
        return "$args";
    }

    @Override
    public String queryVersion(ShellControl sc) {
        // Major 5, Minor 1 and Build 19041 give the output "powershell v5.1.19041". A failing
        // command throws instead of returning.
        var version = sc.command("$v = $PSVersionTable.PSVersion; \"powershell v$($v.Major).$($v.Minor).$($v.Build)\"")
                .readStdoutOrThrow();
        return version;
    }

    public CommandControl queryFileSize(ShellControl sc, String file) {
        return sc.command("(Get-Item %s).Length".formatted(fileArgument(file)));
    }

    /**
     * Sums Length over the recursive listing with errors suppressed, so unreadable entries are
     * skipped rather than failing the call. Only stdout (index 0) is read. When stdout is empty,
     * as when nothing is summed, the result is 0. Any other text is passed to Long.parseLong.
     */
    public long queryDirectorySize(ShellControl sc, String dir) {
        var out = sc.command(CommandBuilder.of()
                        .add("Get-ChildItem", "-Recurse", "-ErrorAction", "SilentlyContinue")
                        .addFile(dir)
                        .add("|")
                        .add(
                                "Measure-Object",
                                "-ErrorAction",
                                "SilentlyContinue",
                                "-Sum",
                                "Length",
                                "|",
                                "Select-Object",
                                "-Expand",
                                "Sum"))
                .readStdoutAndStderr();
        return out[0].isEmpty() ? 0 : Long.parseLong(out[0]);
    }

    /**
     * The uuid string is used as the directory path itself. New-Item with -Force creates it, or
     * leaves it in place if it already exists.
     */
    public CommandControl prepareUserTempDirectory(ShellControl sc, String uuid) {
        return sc.command(getMkdirsCommand(uuid));
    }

    /**
     * An id of 3 gives "miraria-3.ps1" inside the system temporary directory of the shell.
     */
    public FilePath getInitFileName(ShellControl shellControl, int id) {
        var base = shellControl.getSystemTemporaryDirectory();
        return base.join("miraria-" + id + ".ps1");
    }

    @Override
    public CommandControl directoryExists(ShellControl shellControl, String directory) {
        // The throw runs only when Test-Path finds no container. The empty catch swallows it, so
        // no error text is written to the output.
        return shellControl.command(String.format(
                "try {If (-not (Test-Path %s -PathType Container)) {throw \"Directory does not exist\"}} catch {}",
                fileArgument(directory)));
    }

    public CommandControl evaluateExpression(ShellControl shellControl, String expression) {
        // The double quotes let $variables and $() inside the expression expand. In the Java
        // replacement, $0 is the matched quote, so each " becomes `" (backtick escape). For
        // example, a"b becomes echo "a`"b".
        return shellControl.command("echo \"" + expression.replaceAll("\"", "`$0") + "\"");
    }

    public CommandControl resolveDirectory(ShellControl shellControl, String directory) {
        // GetFullPath resolves the path against the process's current directory and prints the
        // absolute form.
        return shellControl.command(String.format("echo $([IO.Path]::GetFullPath(%s))", fileArgument(directory)));
    }

    @Override
    public String literalArgument(String arg) {
        // PowerShell does not expand anything inside single quotes, so the only escape needed is
        // doubling the quote. For example, it's becomes 'it''s'.
        var escaped = arg.replaceAll("'", "''");
        return "'" + escaped + "'";
    }

    @Override
    public String fileArgument(String arg) {
        // Uses the same single-quote escaping as literalArgument, so paths are never expanded by
        // the shell.
        var escaped = arg.replaceAll("'", "''");
        return "'" + escaped + "'";
    }

    public String quoteArgument(String arg) {
        // Unlike literalArgument, the result is double-quoted, so $ expressions inside still
        // expand. Only " is escaped with a backtick. For example, say "hi" becomes "say `"hi`"".
        var escaped = arg.replaceAll("[\"]", "`$0");
        return "\"" + escaped + "\"";
    }

    @Override
    public String prepareTerminalEnvironmentCommands() {
        // Enables 256-colour and truecolor output. NO_COLOR is removed only if it is set, so
        // colour is not suppressed.
        return """
               $env:TERM="xterm-256color"
               $env:COLORTERM="truecolor"
               %s
               """
                .formatted(unsetEnvironmentVariableCommand("NO_COLOR"));
    }

    @Override
    public String terminalInitCommand(ShellControl sc, String file, boolean exit) {
        // A null ShellControl falls through to the Windows branch. Elsewhere, the file runs with
        // -File, and -NoExit is added only when exit is false, which keeps the shell open
        // afterwards.
        if (sc != null && sc.getOsType() != OsType.WINDOWS) {
            return String.format(
                    getExecutableName() + " -NoLogo %s -File %s",
                    exit ? "" : "-NoExit",
                    fileArgument(file));
        }

        // Resetting the process-scope policy to Undefined exposes the effective policy. If that
        // policy would block the script, RemoteSigned is set only for this process, the file runs,
        // and the scope is reset afterwards. Otherwise the file runs as is.
        var aliasesCommand = """
                Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force
                $policy=Get-ExecutionPolicy
                if (($policy -eq "AllSigned") -or ($policy -eq "Restricted") -or ($policy -eq "Default")) {
                    Set-ExecutionPolicy -ExecutionPolicy RemoteSigned -Scope Process -Force
                    & %s
                    Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force
                } else {
                    & %s
                }
                """.formatted(fileArgument(file), fileArgument(file));
        // -EncodedCommand takes Base64 of UTF-16LE text. This passes the multi-line script on one
        // command line without any quoting.
        var enc =
                Base64.getEncoder().encodeToString(aliasesCommand.getBytes(StandardCharsets.UTF_16LE));

        // Without -NoExit the shell closes after the init script when exit is set.
        return String.format(
                getWindowsExecutable() + " -NoLogo %s -EncodedCommand %s", exit ? "" : "-NoExit", enc);
    }

    @Override
    public String runScriptCommand(ShellControl shellControl, String file) {
        // The call operator runs the file. On an exception, the error goes to stderr through the
        // host UI, then a second throw is raised and swallowed, the same pattern used by the
        // exists checks.
        return "try { & " + fileArgument(file) + "} catch {$host.ui.WriteErrorLine($_);try {throw \"Script failed\"} catch {}}";
    }

    public String sourceScriptCommand(ShellControl sc, String file) {
        // Dot-sourcing runs the script in the current scope, so the variables and functions it
        // defines stay available afterwards.
        return ". " + fileArgument(file);
    }

    @Override
    public String getSetEnvironmentVariableCommand(String key, String value) {
        // The key goes in unquoted and the value as a literal. For example, key FOO and value a'b
        // give $env:FOO='a''b'.
        return "$env:" + key + "=" + literalArgument(value);
    }

    @Override
    public String getEchoCommand(String args, boolean toStderr) {
        // Both branches single-quote the text, so variables in it are printed as written, not
        // expanded.
        if (toStderr) {
            return String.format("$host.ui.WriteErrorLine(%s)", literalArgument(args));
        } else {
            return String.format("Write-Output %s", literalArgument(args));
        }
    }

    @Override
    public String getPrintEnvironmentVariableCommand(String s) {
        // The name sits inside double quotes, so $env:NAME expands. An unset variable prints an
        // empty line.
        return "echo \"$env:" + s + "\"";
    }

    public String getPrintVariableCommand(String s) {
        return "echo \"$" + s + "\"";
    }

    public CommandControl printUsernameCommand(ShellControl sc) {
        // Non-Windows systems expose the login name as USER. Windows uses Username.
        if (sc.getOsType() != OsType.WINDOWS) {
            return sc.command("echo $env:USER");
        }
        return sc.command("echo $env:Username");
    }

    /**
     * With prefix "[", marker "END" and suffix "]", the command prints [END0] after a successful
     * previous command and [END1] otherwise. This works because the undefined ${INVALID} expands
     * to nothing.
     */
    @Override
    public String getPrintExitCodeCommand(String prefix, String marker, String suffix) {
        // The marker is split with "${INVALID}" so the echoed command line cannot be mistaken for
        // the real marker. $? must be checked right after the previous command, because any
        // command in between would reset it.
        return "echo \"" + prefix + marker.charAt(0) + "${INVALID}" + marker.substring(1) + "$(If ($?) {0} Else {1})" + suffix
               + "\"";
    }

    public String getPrintWorkingDirectoryCommand() {
        return "(Get-Location).Path";
    }

    @Override
    public Optional<String> executeRobustBootstrapOutputCommand(ShellControl shellControl, String command) {
        // When the terminal passes output through unchanged, no markers are needed and the command
        // runs directly.
        if (shellControl.getTtyState().isPreservesOutput()) {
            return shellControl.command(command).readStdoutIfPossible();
        }

        // Two fresh UUIDs bracket the output, so it can be cut out of whatever echoed input or
        // prompt text surrounds it.
        var randomStart = UUID.randomUUID().toString();
        var randomStop = UUID.randomUUID().toString();
        // One outer pair of parentheses is removed because the command already goes inside $(...).
        // For example, "(Get-Date)" becomes "Get-Date".
        var strippedCommand =
                command.startsWith("(") && command.endsWith(")") ? command.substring(1, command.length() - 1) : command;
        // The markers are split with ${INVALID} in the command text, so only the executed echo
        // prints them joined. The echoed input line never contains a complete marker.
        var subCommand = "$output=$(%s);echo \"%s${output}%s\""
                .formatted(
                        strippedCommand,
                        randomStart.charAt(0) + "${INVALID}" + randomStart.substring(1),
                        randomStop.charAt(0) + "${INVALID}" + randomStop.substring(1));
        var out = shellControl.command(subCommand).readStdoutIfPossible();
        if (out.isEmpty()) {
            return out;
        }

        // UUIDs contain only hex digits and hyphens, so they need no regex quoting. The pattern is
        // non-greedy to stop at the first stop marker, and DOTALL lets the output span lines. The
        // captured text is stripped, and a missing marker pair yields an empty result.
        var pattern = Pattern.compile(randomStart + "(.*?)" + randomStop, Pattern.DOTALL);
        var matcher = pattern.matcher(out.get());
        return matcher.find() ? Optional.of(matcher.group(1).strip()) : Optional.empty();
    }

    @Override
    public String getPrintStartEchoCommand(String s) {
        // The ${INVALID} split keeps the echoed command from containing the contiguous marker that
        // the real output prints.
        return "echo \"" + s.charAt(0) + "${INVALID}" + s.substring(1) + "\"";
    }

    public String getDiscardStdoutOperator() {
        // Redirects only the success stream. The * form in getDiscardAllOperator drops every
        // stream.
        return "1> $null";
    }

    public String getDiscardAllOperator() {
        return "*> $null";
    }

    @Override
    public String nullStdin(String command) {
        // Piping $null gives the command empty pipeline input instead of an interactive stdin.
        return "$null | " + command;
    }

    @Override
    public int assignMissingExitCode() {
        return 160;
    }

    @Override
    public ShellDialectAskpass getAskpass() {
        return new PowerShellAskpass(this);
    }

    @Override
    public String addToPathVariableCommand(List<String> entries, boolean append) {
        // When append is true, the existing PATH comes first. For example, entries C:\a and C:\b
        // give $env:PATH="$env:PATH;C:\a;C:\b", and when append is false the entries come before
        // $env:PATH.
        var command = append
                ? "$env:PATH;" + String.join(";", entries)
                : String.join(";", entries) + ";$env:PATH";
        return "$env:PATH=\"" + command + "\"";
    }

    public CommandBuilder getOpenScriptCommand(String file) {
        // Bypass lets the file run whatever the configured execution policy is.
        return CommandBuilder.of()
                .add(getWindowsExecutable(), "-ExecutionPolicy", "Bypass", "-File")
                .addQuoted(file);
    }

    public String changeTitleCommand(String title) {
        return String.format("$Host.UI.RawUI.WindowTitle = %s", literalArgument(title));
    }

    public String clearDisplayCommand() {
        return null;
    }

    public String unsetEnvironmentVariableCommand(String key) {
        // The Test-Path guard avoids an error when the variable is not set.
        return "if (Test-Path env:" + key + ") { rm env:" + key + " }";
    }

    @Override
    public CommandControl createStreamFileWriteCommand(ShellControl shellControl, String file, long size) {
        // A negative size is rejected. A size of 0 needs no stdin data, so an empty file is
        // created and -Force replaces any existing one.
        if (size < 0) {
            throw new IllegalArgumentException();
        }

        if (size == 0) {
            return shellControl.command(
                    CommandBuilder.of().add("New-Item").addFile(file).add("-ItemType", "File", "-Force"));
        }

        var writeScript = PowerShellDialect.createChunkedWriteScript(file, size, false);
        String command;
        // A dialect that does not use Windows PowerShell runs the chunked script directly.
        // Otherwise the script is nested in a single-quoted -Command, and pwsh is preferred when
        // installed. A quote in the file name then goes ' to '' inside the script and '''' in the
        // outer command, and each parse level removes one doubling.
        if (!usesWindowsPowerShell()) {
            command = writeScript;
        } else if (shellControl.isLocal()) {
            command = "if (Get-Command pwsh 2>$null) {pwsh -NoProfile -Command '"
                    + writeScript.replaceAll("'", "''")
                    + "'} else {powershell -NoProfile -Command '"
                    + writeScript.replaceAll("'", "''")
                    + "'}";
        } else {
            // Remote Windows PowerShell uses the variant that sleeps between chunks
            var delayedWriteScript = PowerShellDialect.createChunkedWriteScript(file, size, true);
            command = "if (Get-Command pwsh 2>$null) {pwsh -NoProfile -Command '"
                    + writeScript.replaceAll("'", "''")
                    + "'} else {powershell -NoProfile -Command '"
                    + delayedWriteScript.replaceAll("'", "''")
                    + "'}";
        }
        var cmd = new PowerShellChunkedWriteCommand(shellControl, CommandBuilder.ofString(command), null);
        // A start timeout of 10 seconds applies to this command before its input is streamed.
        cmd.setStartTimeout(Duration.ofSeconds(10));
        return cmd;
    }

    @Override
    public CommandBuilder launchAsnyc(CommandBuilder command) {
        // The environment is copied and the base parts are resolved lazily for the target. The
        // first part is the FilePath, and the rest are joined by spaces into one double-quoted
        // ArgumentList. For example, app.exe a b becomes Start-Process -FilePath app.exe
        // -ArgumentList "a b".
        return CommandBuilder.of()
                .environment(command.getEnvironmentVariables())
                .add("Start-Process", "-FilePath")
                .add(p -> {
                    return command.buildBaseParts(p).getFirst();
                })
                .add("-ArgumentList")
                .add(p -> {
                    return quoteArgument(command.buildBaseParts(p)
                            .stream()
                            // Skip first element (exec part)
                            .skip(1)
                            .collect(Collectors.joining(" ")));
                });
    }

    @Override
    public String getScriptFileEnding() {
        return "ps1";
    }

    public String assembleCommand(String command, Map<String, String> variables) {
        var builder = new StringBuilder();
        // Each variable is set as an environment assignment before the command, joined by the
        // dialect's concatenation operator.
        for (var e : variables.entrySet()) {
            builder.append(getSetEnvironmentVariableCommand(e.getKey(), e.getValue()))
                    .append(getConcatenationOperator());
        }
        // PowerShell treats a line that starts with a quoted string as a string value, not a call.
        // The & operator makes a quoted path run as a command, for example & "C:\x y\app.exe".
        var prefix = command.startsWith("\"") || command.startsWith("'") ? "& " : "";
        builder.append(prefix + command);
        return builder.toString();
    }

    @Override
    public Stream<FileEntry> listFiles(
            FileSystem fileSystem, ShellControl sc, String directory, boolean includeDir) {
        // Inside the double-quoted echo, `| is a plain | character, and the parser below splits on
        // it. The date pattern quotes the slashes, so .NET prints literal / instead of the
        // culture's date separator.
        var delimiter = "`|";
        var attributesPart = sc.getOsType() == OsType.WINDOWS
                ? "$($_.Mode)"
                : "$($_.Mode)%s$($_.UnixMode)%s$($_.User)%s$($_.Group)".formatted(delimiter, delimiter, delimiter);

        // With includeDir true, the children of the directory are listed from inside it. With
        // false, Get-Item runs from the parent directory instead.
        var cmdlet = includeDir ? "Get-ChildItem" : "Get-Item";
        var command = String.format(
                cmdlet
                        + " -Force | foreach { echo \"$($_.FullName)%s$($_.LastWriteTime.toString(\"MM'/'dd'/'yyyy HH:mm:ss\"))%s$($_.Length)%s%s\"}",
                delimiter,
                delimiter,
                delimiter,
                attributesPart);
        var base = FilePath.of(directory);
        var in =
                new FileEntryReader(sc.command(command).withWorkingDirectory(includeDir ? base : base.getParent()).start(), line -> {
                    var parts = line.split("\\|");
                    // Parts length first stage: 4
                    if (parts.length < 4) {
                        return null;
                    }

                    var path = parts[0];
                    Instant lastModified;
                    try {
                        // SimpleDateFormat is not thread-safe, and this one instance is static, so
                        // every parse locks on it.
                        synchronized (timestampFormat) {
                            lastModified = timestampFormat.parse(parts[1]).toInstant();
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    // A blank length becomes "0". Commas and spaces are removed, so "1,024"
                    // becomes "1024".
                    var sizeString = parts[2].isBlank() ? "0" : parts[2].replaceAll("[, ]", "");
                    var mode = parts[3];

                    // Windows
                    if (sc.getOsType() == OsType.WINDOWS) {
                        // The first mode character marks a directory, and entries that are both
                        // directory and link are dropped. The rest of the mode string, after that
                        // first character, becomes the Windows attribute info.
                        var directory2 = mode.charAt(0) == 'd';
                        var link = mode.contains("l");
                        if (directory2 && link) {
                            return null;
                        }

                        FileKind kind = directory2 ? FileKind.DIRECTORY : FileKind.FILE;
                        var l = new FileEntry(
                                fileSystem,
                                FilePath.of(path),
                                lastModified,
                                kind == FileKind.FILE ? sizeString : null,
                                new FileInfo.Windows(mode.substring(1)),
                                kind);
                        return l;
                    }

                    // Parts length second stage: 7
                    if (parts.length < 7) {
                        return null;
                    }

                    // Unix
                    var unixPermissions = parts[4];
                    // The first UnixMode character sets the kind: d is a directory, s and p are
                    // other, and everything else, including l, is a file. A size is passed only
                    // for files.
                    FileKind kind =
                            switch (unixPermissions.charAt(0)) {
                                case 'd' -> FileKind.DIRECTORY;
                                case 's', 'p' -> FileKind.OTHER;
                                case 'l' -> FileKind.FILE;
                                default -> FileKind.FILE;
                            };
                    var user = parts[5];
                    var group = parts[6];
                    var info = new FileInfo.Unix(unixPermissions.substring(1), null, user, null, group);
                    var l = new FileEntry(
                            fileSystem,
                            FilePath.of(path),
                            lastModified,
                            kind == FileKind.FILE ? sizeString : null,
                            info,
                            kind);
                    return l;
                }, 0);
        // The reader is exposed as a single-use Iterable for a sequential stream. Closing the
        // stream closes the reader.
        Iterable<FileEntry> iterable = () -> in;
        return StreamSupport.stream(iterable.spliterator(), false).onClose(in::close);
    }

    public Stream<String> listRoots(ShellControl sc) {
        // Non-Windows systems have a single root, "/".
        if (sc.getOsType() != OsType.WINDOWS) {
            return Stream.of("/");
        }

        // Prints each drive's root directory in a table without headers. Blank lines are dropped
        // and the rest are stripped, giving entries such as C:\.
        var s = sc.command(CommandBuilder.of()
                .add("[System.IO.DriveInfo]::GetDrives() | Format-Table RootDirectory -HideTableHeaders"))
                .readStdoutOrThrow();
        return s.lines().filter(l -> !l.isBlank()).map(l -> l.strip());
    }

    @Override
    public String getPauseCommand() {
        return "Read-Host -Prompt \"Press enter to close this session ...\"";
    }

    @Override
    public String prepareScriptContent(ShellControl sc, String content) {
        // Outside Windows, a shebang that runs the executable through env is prepended. Windows
        // scripts only get a trailing CRLF. The content's own line endings are not changed.
        if (sc.getOsType() != OsType.WINDOWS) {
            return "#!/usr/bin/env " + getExecutableName() + "\n" + content + "\n";
        }

        return content + "\r\n";
    }

    @Override
    public String environmentVariable(String name) {
        return "$env:" + name;
    }

    /**
     * Builds a looping launcher. Each pass sets the title, waits on the CLI's terminal-wait for
     * this request, then asks terminal-launch for a script path and runs that script if it exists
     * as a file. A failing CLI call runs the handler and then exits with the CLI's exit code. In
     * the pause text, pressing r runs continue, which restarts the while loop.
     */
    public String terminalLauncherScript(UUID request, String title, boolean preferNoCommand) {
        var loopHead = changeTitleCommand(title);
        var pause = "echo \"Press [r] to restart or any other key to close this session ...\"\n" +
                "$key = $Host.UI.RawUI.ReadKey('NoEcho,IncludeKeyDown')\n" +
                "if ($key.Character -eq \"r\") {\n" +
                "    continue\n" +
                "}\n";
        // Used when preferNoCommand is false. It shows the restart prompt only if the last native
        // exit code is nonzero. With preferNoCommand true, the prompt is always shown.
        var exitHandler = """
                if ($LASTEXITCODE) {
                %s
                }
                """.formatted(pause.strip());
        var beacon = AppBeaconServer.get();
        var cli = AppInstallation.ofCurrent().getCliExecutablePath();
        var body = """
                & "$env:SystemRoot\\System32\\chcp.com" 65001 | Out-Null
                while (\u0024true) {
                %s
                & "%s" terminal-wait --port %s --request %s
                if ($LASTEXITCODE) {
                    %s
                    exit $LASTEXITCODE
                }

                \u0024Script="$(& '%s' terminal-launch --port %s --request %s)"
                if ($LASTEXITCODE) {
                    %s
                    exit $LASTEXITCODE
                }

                If (Test-Path "\u0024Script" -PathType Leaf) {
                    & "\u0024Script"
                    %s
                    exit 0
                } else {
                    pause
                    exit 1
                }
                }
                """
                .formatted(loopHead, cli, beacon.getPort(), request, preferNoCommand ? pause : exitHandler, cli, beacon.getPort(), request, preferNoCommand ? pause : exitHandler, preferNoCommand ? pause : exitHandler);

        // The same policy guard as in terminalInitCommand, with the whole launcher body inlined in
        // both branches instead of calling a file.
        var content = """
                Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force
                $policy=Get-ExecutionPolicy
                if (($policy -eq "AllSigned") -or ($policy -eq "Restricted") -or ($policy -eq "Default")) {
                    Set-ExecutionPolicy -ExecutionPolicy RemoteSigned -Scope Process -Force
                    %s
                    Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force
                } else {
                    %s
                }
                """.formatted(body, body);

        return content;
    }

    /**
     * Returns true here. This choice decides the System32 lookup in localCommand and the pwsh
     * fallback in createStreamFileWriteCommand.
     */
    protected boolean usesWindowsPowerShell() {
        return true;
    }

    public String getWindowsExecutable() {
        return "powershell.exe";
    }

    public String getMkdirsCommand(String directory) {
        // -Force creates missing parent directories and succeeds when the directory already
        // exists.
        return String.format("New-Item %s -ItemType Directory -Force", fileArgument(directory));
    }

    @Override
    public NewLine getNewLine() {
        return NewLine.CRLF;
    }

    @Override
    public CommandControl getFileReadCommand(ShellControl sc, String file) {
        // Copies the file's raw bytes to the stdout stream, bypassing PowerShell's text encoding.
        // The lines are joined with ';' so the whole script is sent as one command line.
        var command = """
        $i = [System.IO.File]::OpenRead(%s)
        $o = [Console]::OpenStandardOutput()
        $i.CopyTo($o)
        $i.Close()
        $o.Close()
        """.formatted(fileArgument(file)).lines().collect(Collectors.joining(";"));
        return sc.command(command);
    }

    @Override
    public StreamCharset getTextCharset() {
        return StreamCharset.UTF8;
    }

    @Override
    public StreamCharset getScriptCharset() {
        return StreamCharset.UTF8_BOM;
    }

    public CommandControl getFileCopyCommand(ShellControl sc, String sourceFile, String targetFile) {
        return sc.command(b -> b.add("Copy-Item")
                .addFile(sourceFile)
                .add("-Destination")
                .addFile(targetFile));
    }

    public CommandControl getFileMoveCommand(ShellControl sc, String sourceFile, String targetFile) {
        return sc.command(b -> b.add("Move-Item").addFile(sourceFile).add("-Destination").addFile(targetFile));
    }

    public CommandControl createTextFileWriteCommand(ShellControl sc, String text, String file) {
        // The text travels as UTF-8 Base64, so no character in it needs shell quoting. For
        // example, "hi" is sent as aGk=. AppendAllText adds to an existing file rather than
        // replacing it.
        return sc.command(String.format(
                "[System.IO.File]::AppendAllText(%s, [System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String(\"%s\")))",
                fileArgument(file), Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Override
    public CommandControl createScriptTextFileWriteCommand(ShellControl sc, String text, String file) {
        // chmod +x is appended only outside Windows. Empty text takes a separate New-Item path,
        // because echo with no lines would write nothing to Out-File.
        var chmod = sc.getOsType() == OsType.WINDOWS ? "" : ("; chmod +x " + fileArgument(file));
        if (text.isEmpty()) {
            return sc.command("New-Item %s -ItemType File -Value \"\"".formatted(fileArgument(file)) + chmod);
        }

        // Each line becomes a single-quoted literal, and the comma joins them into an array.
        // Out-File writes one line per element. For example, lines a and b'c give echo 'a','b''c'
        // | Out-File -Encoding utf8 'f'.
        return sc.command("echo "
                + text.lines()
                        .map(line -> literalArgument(line))
                        .collect(Collectors.joining(","))
                + " | Out-File -Encoding utf8 "
                + fileArgument(file)
                + chmod);
    }

    public CommandControl deleteFileOrDirectory(ShellControl sc, String file) {
        // -Recurse and -Force remove directories with their contents, including hidden or
        // read-only items.
        return sc.command(String.format("Remove-Item %s -Recurse -Force", fileArgument(file)));
    }

    @Override
    public ShellDumbMode getDumbMode() {
        return new PowerShellDumbMode();
    }

    @Override
    public CommandControl createFileExistsCommand(ShellControl sc, String file) {
        // The same caught-throw pattern as directoryExists, but Test-Path checks for a leaf, so
        // directories do not count.
        return sc.command(
                String.format("try {If (-not (Test-Path %s -PathType Leaf)) {throw \"File does not exist\"}} catch {}", fileArgument(file)));
    }

    public CommandControl symbolicLink(ShellControl sc, String source, String target) {
        throw new UnsupportedOperationException();
    }

    public CommandControl getFileDeleteCommand(ShellControl sc, String file) {
        return sc.command(b -> b.add("Remove-Item", "-Force").addFile(file));
    }

    public CommandControl getFileTouchCommand(ShellControl sc, String file) {
        return sc.command(b -> b.add("New-Item", "-Type", "File").addFile(file));
    }

    @Override
    public String getWhichCommand(String s) {
        // Get-Command resolves the name and its Path is printed. When no path is found, the throw
        // is swallowed by the empty catch.
        return String.format(
                "$f=(Get-Command %s).Path;try {If (-not $f) {throw \"Not found\"} else {echo $f}} catch {}",
                fileArgument(s));
    }

    /**
     * The trailing backslashes are text-block escapes that join the script into one line.
     * ErrorActionPreference is Stop so any failure ends the script, and finally restores it. Each
     * read asks for at most 33668 bytes and never more than $left, so exactly size bytes are taken
     * even if stdin stays open. A size of 70000 reads 33668, 33668, then 2664. A zero-byte read
     * also ends the loop.
     */
    private static String createChunkedWriteScript(String file, long size, boolean addDelay) {
        return """
               $PrevErrorActionPreference = $ErrorActionPreference; \
               try { $ErrorActionPreference = 'Stop';\
               $i = [Console]::OpenStandardInput();\
               $o = [System.IO.File]::Create('%s');\
               $left=[long] %s;\
               $buffer = new-object byte[] 33668;\
               while (($left -gt 0) -and ($read = $i.Read($buffer, 0, [math]::Min([long] 33668, $left)))) {\
               $o.Write($buffer, 0, $read);\
               $left=[math]::Max($left - $read, 0)%s\
               };\
               $o.Close() \
               } finally {$ErrorActionPreference = $PrevErrorActionPreference}\
               """
                .formatted(
                        // File
                        file.replaceAll("'", "''"),
                        // Size
                        size,
                        // Optional delay between chunks
                        addDelay ? ";Start-Sleep -Milliseconds 50" : "");
    }

    @Override
    public Charset determineCharset(ShellControl pc) {
        // The code page is read with the marker-based command, so stray terminal output does not
        // corrupt the number. No result falls back to UTF-8.
        var r = executeRobustBootstrapOutputCommand(pc, "[Console]::OutputEncoding.CodePage");
        if (r.isEmpty()) {
            return StandardCharsets.UTF_8;
        }

        var cp = r.get();
        // 1200 and 1201 map to the two UTF-16 byte orders, and 65001 to UTF-8. Any other value is
        // looked up as "ibm" plus the number, for example 437 becomes ibm437. An unknown name
        // falls back to UTF-8.
        if ("1200".equals(cp)) {
            return StandardCharsets.UTF_16LE;
        } else if ("1201".equals(cp)) {
            return StandardCharsets.UTF_16BE;
        } else if ("65001".equals(cp)) {
            return StandardCharsets.UTF_8;
        } else {
            try {
                return Charset.forName("ibm" + cp);
            } catch (Exception e) {
                return StandardCharsets.UTF_8;
            }
        }
    }

    /**
     * Shared by all instances and used only under synchronized in listFiles. The US locale keeps
     * the numeric month/day format independent of the JVM's default locale.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    @Override
    public String toString() {
        return "PowerShellDialect(launchCommand=" + this.getLaunchCommand() + ")";
    }
}
