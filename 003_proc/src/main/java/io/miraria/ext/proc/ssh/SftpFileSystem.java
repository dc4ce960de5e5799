/*
 * Drives an interactive sftp client through a ShellControl, writing commands to its stdin and
 * parsing its text output to provide the FileSystem operations. Every command is followed by two
 * "help" commands; executeCommand drops output until it sees its own echoed command, collects
 * lines until the echoed "help" prompt, and treats stderr text gathered meanwhile as failure. open
 * must run first: it starts the shell and a background thread that appends stderr lines to
 * errorOutput, then detects the remote OS type from the root listing. Existence checks, file info
 * and recursive permission changes list the parent directory with "ls -al" and parse its columns,
 * while file content moves through local temp files with get and put.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.FileEntry;
import io.miraria.core.FileInfo;
import io.miraria.core.FileKind;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.SneakyThrows;

public final class SftpFileSystem implements FileSystem {

    /**
     * The sftp process whose streams every command uses; readLine, executeCommand and the stderr
     * thread started in open all read from it.
     */
    @Getter
    private final ShellControl shellControl;

    /**
     * Shared line buffer for readLine; a line longer than the buffer is returned cut at its
     * length, and the rest is read as the next line.
     */
    @Getter
    private final byte[] buffer = new byte[16834];

    /**
     * Stays null until open runs detectOsType, so until then the supports checks return true and
     * quotePath and parsePath leave paths as given.
     */
    @Getter
    private OsType.Any osType;

    /**
     * Appended to by the stderr thread in open, one line per newline-joined entry, and cleared by
     * executeCommand or readLine when they consume it.
     */
    @Getter
    private String errorOutput = "";

    /**
     * SimpleDateFormat keeps mutable parse state, so listFiles parses with a clone of these shared
     * instances instead of the instances themselves.
     */
    private static final SimpleDateFormat timeDateFormat = new SimpleDateFormat("MMM dd HH:mm yyyy", Locale.US);
    private static final SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("MMM dd yyyy", Locale.US);

    public SftpFileSystem(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    @SneakyThrows
    private String readLine(boolean timeout) {
        var readTime = System.currentTimeMillis();
        var in = shellControl.getStdout();
        var off = 0;
        while (off < buffer.length) {
            if (timeout && System.currentTimeMillis() - readTime > 5000) {
                if (!errorOutput.isEmpty()) {
                    shellControl.kill();
                    var ex = ProcessOutputException.of(1, errorOutput);
                    errorOutput = "";
                    throw ex;
                }
            }

            var available = Math.min(in.available(), buffer.length - off);
            // Nothing is left to read once the client has ended: its output is at its end.
            if (available == 0 && !shellControl.isRunning(true)) {
                throw new IllegalStateException("Session is closed");
            }
            // When nothing is available, a zero-length read returns at once, so the loop polls
            // instead of blocking on the stream.
            var r = in.read(buffer, off, available > 0 ? 1 : 0);
            if (r == -1) {
                break;
            }

            // A line break ends the line; for CR followed by LF the LF is consumed too, so the
            // next line does not start empty.
            if (r > 0 && (buffer[off] == '\r' || buffer[off] == '\n')) {
                if (buffer[off] == '\r' && in.available() > 0) {
                    var af = in.read();
                    if (af == '\n') {
                        off++;
                    }
                }
                break;
            }

            off += r;
        }

        var read = new String(buffer, 0, off, StandardCharsets.UTF_8);
        read = read.strip();
        return read;
    }

    /**
     * Reads until the version banner; output of the two trailing "help" commands stays in the
     * stream and is discarded by the next executeCommand while it waits for its own echo.
     */
    private synchronized void awaitProtocolVersion() {
        shellControl.writeLine("version", false);
        shellControl.writeLine("help", false);
        shellControl.writeLine("help", false);

        // Wait until the version output appears
        while (true) {
            var line = readLine(false);
            TrackEvent.trace("sftp stdout: " + line);
            if (line.startsWith("SFTP protocol version")) {
                break;
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    String runCommand(String command, boolean allowErrorOutput) {
        return executeCommand(command, false, allowErrorOutput);
    }

    /**
     * Synchronized so the command, its echo and the "help" markers of two callers never interleave
     * on the one session. Example: "pwd" yields lines "sftp> pwd", "Remote working directory:
     * /home/u", "sftp> help", and only the middle line is returned. allowErrorOutput becomes
     * readLine's timeout flag.
     */
    private synchronized String executeCommand(String command, boolean returnEverything, boolean allowErrorOutput) {
        if (!shellControl.isRunning(true) || shellControl.isAnyStreamClosed()) {
            throw new IllegalStateException("Session is closed");
        }

        // Use help output to detect when the command outputs end
        shellControl.writeLine(command);
        shellControl.writeLine("help", false);
        shellControl.writeLine("help", false);

        // Skip output until the command echo appears
        var started = false;
        List<String> lines = new ArrayList<>();
        while (true) {
            var line = readLine(allowErrorOutput);

            // A line carrying one of the shell's exit UUIDs means the session ended, so the
            // process is killed and the collected stderr thrown.
            if (shellControl.getExitUuids().stream().anyMatch(uuid -> line.contains(uuid.toString()))) {
                ThreadHelper.sleep(1000);
                shellControl.kill();
                var ex = ProcessOutputException.of(1, errorOutput);
                errorOutput = "";
                throw ex;
            }

            // The echo contains the command exactly as written, quoted paths included, so the
            // prefix match finds this command and skips leftovers of earlier ones.
            if (!started && line.startsWith("sftp> " + command)) {
                started = true;
                continue;
            }

            if (started && line.startsWith("sftp> help")) {
                break;
            }

            if (started) {
                lines.add(line);
            }
        }

        var out = String.join("\n", lines);
        if (!lines.isEmpty()) {
            TrackEvent.trace("sftp stdout:\n" + out);
        }

        // Wait briefly for error output to be collected
        ThreadHelper.sleep(100);
        var currentError = errorOutput;
        errorOutput = "";

        // Any collected error output is treated as a failure
        if (returnEverything || currentError.isEmpty()) {
            return out;
        }

        throw ProcessOutputException.of(command, 1, currentError);
    }

    @Override
    public boolean isRunning() {
        return shellControl.isRunning(true);
    }

    /**
     * Windows targets report no links, owner, mode or chmod; chown and chgrp are also off for
     * macOS, checked in the methods below.
     */
    @Override
    public boolean supportsLinkCreation() {
        return osType != OsType.WINDOWS;
    }

    @Override
    public boolean supportsOwnerColumn() {
        return osType != OsType.WINDOWS;
    }

    @Override
    public boolean supportsModeColumn() {
        return osType != OsType.WINDOWS;
    }

    @Override
    public boolean supportsDirectorySizes() {
        return false;
    }

    @Override
    public boolean supportsChmod() {
        return osType != OsType.WINDOWS;
    }

    @Override
    public boolean supportsChown() {
        return osType != OsType.WINDOWS && osType != OsType.MACOS;
    }

    @Override
    public boolean supportsChgrp() {
        return osType != OsType.WINDOWS && osType != OsType.MACOS;
    }

    @Override
    public boolean supportsTerminalWorkingDirectory() {
        return false;
    }

    @Override
    public Optional<ShellControl> getRawShellControl() {
        return Optional.of(shellControl);
    }

    @Override
    public void chmod(FilePath file, String mode, boolean directoryRecursive) {
        executeCommand("chmod " + mode + " " + quotePath(file), false, true);
        if (directoryRecursive && directoryExists(file)) {
            var ls = listFilesRecursively(this, file);
            for (var e : ls) {
                executeCommand("chmod " + mode + " " + quotePath(e.getPath()), false, true);
            }
        }
    }

    @Override
    public void chown(FilePath file, String mode, boolean directoryRecursive) {
        executeCommand("chown " + mode + " " + quotePath(file), false, true);
        if (directoryRecursive && directoryExists(file)) {
            var ls = listFilesRecursively(this, file);
            for (var e : ls) {
                executeCommand("chown " + mode + " " + quotePath(e.getPath()), false, true);
            }
        }
    }

    @Override
    public void chgrp(FilePath file, String mode, boolean directoryRecursive) {
        executeCommand("chgrp " + mode + " " + quotePath(file), false, true);
        if (directoryRecursive && directoryExists(file)) {
            var ls = listFilesRecursively(this, file);
            for (var e : ls) {
                executeCommand("chgrp " + mode + " " + quotePath(e.getPath()), false, true);
            }
        }
    }

    @Override
    public void kill() {
        shellControl.kill();
    }

    @Override
    public void cd(FilePath path) {
        executeCommand("cd " + quotePath(path), false, true);
    }

    @Override
    public boolean requiresReinit() {
        // Same condition executeCommand rejects, so a true result means the next command would
        // throw.
        return !shellControl.isRunning(true) || shellControl.isAnyStreamClosed();
    }

    @Override
    public void reinitIfNeeded() {
        shellControl.start();
        if (shellControl.isAnyStreamClosed()) {
            shellControl.restart();
        }
    }

    @Override
    public String getFileSeparator() {
        return OsFileSystem.of(osType).getFileSystemSeparator();
    }

    @Override
    public FilePath makeFileSystemCompatible(FilePath path) {
        return OsFileSystem.of(osType).makeFileSystemCompatible(path);
    }

    @Override
    public Optional<FilePath> pwd() {
        var out = executeCommand("pwd", false, true);
        var split = out.split(":", 2);
        var path = parsePath(split[1].strip());
        return Optional.of(path.toDirectory());
    }

    @Override
    public FileSystem createTransferOptimizedFileSystem() {
        return this;
    }

    @Override
    public long getFileSize(FilePath path) {
        // Missing entries and entries without a size both give 0.
        return getFileInfo(path).map(fileEntry -> fileEntry.getFileSizeLong().orElse(0L)).orElse(0L);
    }

    @Override
    public long getDirectorySize(FilePath path) {
        return 0;
    }

    @Override
    public Optional<ShellControl> getShell() {
        // Being empty, other file systems calling writeInstantIfPossible or readInstantIfPossible
        // with this one get false and fall back to streaming.
        return Optional.empty();
    }

    @Override
    public FileSystem open() {
        shellControl.start();

        ByteArrayOutputStream err = new ByteArrayOutputStream(8192);
        var fileErr = shellControl.getStderr();
        ThreadHelper.runFailableAsync(() -> {
            while (shellControl.isRunning(false)) {
                // Polls every 10 ms when no stderr byte is ready, and builds lines byte by byte
                // until a newline.
                if (fileErr.bufferedAvailable() || fileErr.available() > 0) {
                    var b = fileErr.read();
                    if (b == -1) {
                        break;
                    }

                    err.write(b);
                    if (b != '\n') {
                        continue;
                    }

                    var s = err.toString(StandardCharsets.UTF_8).strip();
                    err.reset();

                    // A line with an exit UUID ends the reader and is not recorded as error text.
                    if (shellControl.getExitUuids().stream().anyMatch(uuid -> s.contains(uuid.toString()))) {
                        break;
                    }

                    errorOutput += (errorOutput.isEmpty() ? "" : "\n") + s;
                } else {
                    ThreadHelper.sleep(10);
                    continue;
                }
            }
        });

        executeCommand("help", true, false);
        osType = detectOsType();
        awaitProtocolVersion();
        // Ignore initial errors
        this.errorOutput = "";
        return this;
    }

    @SneakyThrows
    @Override
    public InputStream openInput(FilePath file) {
        // The whole file is downloaded to a local temp file before the stream is returned; closing
        // the stream deletes that temp file. Without the timeout flag, readLine waits for the
        // transfer however long it takes.
        var temp = Files.createTempFile(null, null);
        executeCommand("get -f " + quotePath(file) + " " + quotePath(FilePath.of(temp).toUnix()), false, false);
        return new BufferedInputStream(new FileInputStream(temp.toFile()) {
            @Override
            public void close() throws IOException {
                super.close();
                Files.deleteIfExists(temp);
            }
        });
    }

    @SneakyThrows
    @Override
    public OutputStream openOutput(FilePath file, long totalBytes) {
        // Writes go only to a local temp file; the upload happens in close, and the temp file is
        // deleted even when the put fails, so closing is required for anything to reach the remote
        // side.
        var temp = Files.createTempFile(null, null);
        return new FilterOutputStream(new BufferedOutputStream(new FileOutputStream(temp.toFile()))) {

            @SneakyThrows
            @Override
            public void close() {
                super.close();
                try {
                    runCommand("put -f " + quotePath(FilePath.of(temp).toUnix()) + " " + quotePath(file), false);
                } finally {
                    Files.deleteIfExists(temp);
                }
            }
        };
    }

    @Override
    public boolean fileExists(FilePath file) {
        // The root is never a file; otherwise the parent is listed and the exact path must appear
        // with kind FILE, which includes links since listFiles maps them to FILE.
        if (file.equals(file.getRoot())) {
            return false;
        }

        return listFiles(this, file.getParent()).toList().stream().filter(fileEntry -> fileEntry.getPath().equals(file)).findFirst()
                .map(fileEntry -> fileEntry.getKind() == FileKind.FILE)
                .orElse(false);
    }

    @Override
    public void delete(FilePath file) {
        if (fileExists(file)) {
            executeCommand("rm " + quotePath(file), false, true);
        } else if (directoryExists(file)) {
            for (FileEntry listedFile : listFiles(this, file).toList()) {
                delete(listedFile.getPath());
            }

            executeCommand("rmdir " + quotePath(file), false, true);
        }
    }

    @Override
    public void copy(FilePath source, FilePath target) {
        executeCommand("cp " + quotePath(source) + " " + quotePath(target), false, false);
    }

    @Override
    public void move(FilePath source, FilePath target) {
        executeCommand("rename " + quotePath(source) + " " + quotePath(target), false, false);
    }

    @Override
    public void mkdirs(FilePath file) {
        // Issues one mkdir on the full path.
        executeCommand("mkdir " + quotePath(file), false, true);
    }

    @SneakyThrows
    @Override
    public void touch(FilePath file) {
        // Uploads an empty temp file with put -f, so an existing file at that path is replaced by
        // empty content.
        var temp = Files.createTempFile(null, null);
        try {
            executeCommand("put -f " + quotePath(FilePath.of(temp).toUnix()) + " " + quotePath(file), false, true);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    @Override
    public void symbolicLink(FilePath link, FilePath target) {
        // The target is passed first and the link name second.
        executeCommand("ln -s " + quotePath(target) + " " + quotePath(link), false, true);
    }

    @Override
    public boolean directoryExists(FilePath dir) {
        if (dir.equals(dir.getRoot())) {
            return true;
        }

        try {
            return listFiles(this, dir.getParent()).toList().stream().filter(fileEntry -> fileEntry.getPath().equals(dir)).findFirst()
                    .map(fileEntry -> fileEntry.getKind() == FileKind.DIRECTORY)
                    .orElse(false);
        } catch (ProcessOutputException ex) {
            // Assume the directory exists if its parent cannot be listed
            return true;
        }
    }

    @Override
    public void directoryAccessible(FilePath dir) {}

    @Override
    public Optional<FileEntry> getFileInfo(FilePath file) {
        // The root has no parent to list, so a fixed directory entry is built for it.
        if (file.equals(file.getRoot())) {
            return Optional.of(new FileEntry(
                    this,
                    file,
                    Instant.EPOCH,
                    "0",
                    new FileInfo.Unix("rwxr-xr-xw", 0, "root", 0, "root"),
                    FileKind.DIRECTORY));
        }

        return listFiles(this, file.getParent()).toList().stream().filter(fileEntry -> fileEntry.getPath().equals(file)).findFirst();
    }

    /**
     * Example: /home/it's becomes '/home/it\'s'. On Windows the path is first put in Windows form
     * and then written with forward slashes.
     */
    final String quotePath(FilePath file) {
        // Windows paths are converted to forward-slash form for the sftp client. Single quotes
        // inside the path are escaped with a backslash, and the whole path is wrapped in single quotes.
        var p = osType == OsType.WINDOWS ? file.toWindows().toUnix() : file;
        var s =  p.toString();
        s = s.replaceAll("'", "\\\\'");
        return "'" + s + "'";
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fileSystem, FilePath file) {
        // Parses "ls -al" lines. Splitting into at most nine fields keeps names with spaces whole.
        // For "-rw-r--r-- 1 u g 1234 Jan 01 12:00 my file" the fields are the mode string, a count
        // that is ignored, "u" in directories, "g" in owner, "1234" in group, then month, day,
        // time or year, and "my file". Lines with fewer fields are skipped.
        var out = executeCommand("ls -al " + quotePath(file), false, true);
        var list = new ArrayList<FileEntry>();

        var lines = out.lines().toList();
        for (var l : lines) {
            var line = l;
            if (line.isBlank()) {
                continue;
            }

            var split = line.split("\\s+", 9);
            if (split.length != 9) {
                continue;
            }

            var attrs = split[0];
            var directories = split[2];
            var owner = split[3];
            var group = split[4];
            var monthName = split[5];
            var day = split[6];
            var yearOrTime = split[7];
            var name = split[8];
            // Absolute names are taken as they are; others are joined to the listed directory.
            var path = name.startsWith("/") ? parsePath(name) : parsePath(file.join(name).toString());
            if (path.getFileName().equals(".") || path.getFileName().equals("..")) {
                continue;
            }

            Instant lastModified = null;
            try {
                // A time such as "12:00" means the listing gave no year, so the current year is
                // appended to fit the four-part format; otherwise the field is the year. A parse
                // failure leaves the date null.
                if (yearOrTime.contains(":")) {
                    var year = Year.now().getValue();
                    lastModified =
                            ((SimpleDateFormat) timeDateFormat.clone()).parse(monthName + " " + day + " " + yearOrTime + " " + year).toInstant();
                } else {
                    lastModified = ((SimpleDateFormat) dateOnlyFormat.clone()).parse(monthName + " " + day + " " + yearOrTime).toInstant();
                }
            } catch (ParseException ignored) {
            }

            // Drops the leading type character and turns "*" into "-"; on Windows no permissions
            // are kept.
            var permissions = osType != OsType.WINDOWS
                    ? attrs.substring(1).replaceAll("\\*", "-")
                    : null;
            var mode = new FileInfo.Unix(
                    permissions, null, directories.equals("-") ? null : directories, null, owner.equals("-") ? null : owner);
            // Only 'd' gives a directory and 's' or 'p' give OTHER; every other type character,
            // links included, counts as a file.
            var kind =
                    switch (attrs.charAt(0)) {
                        case 's' -> FileKind.OTHER;
                        case 'd' -> FileKind.DIRECTORY;
                        case 'p' -> FileKind.OTHER;
                        default -> FileKind.FILE;
                    };
            // The fifth field is used as the size, and directories get none.
            var size = kind == FileKind.DIRECTORY ? null : group;
            var entry = new FileEntry(this, path, lastModified, size, mode, kind);
            list.add(entry);
        }

        return list.stream();
    }

    private FilePath parsePath(String s) {
        // Root paths are returned unchanged so "/" is not put in Windows form.
        var p = FilePath.of(s);
        if (p.isRoot()) {
            return p;
        }

        return osType == OsType.WINDOWS ? p.toWindows() : p;
    }

    @Override
    public List<FilePath> listRoots() {
        // On Windows the entries directly under "/" are the roots, each put in Windows form.
        if (osType == OsType.WINDOWS) {
            return listFiles(this, FilePath.of("/")).map(fileEntry -> fileEntry.getPath().toWindows()).toList();
        }

        return List.of(FilePath.of("/"));
    }

    @Override
    public List<FilePath> listCommonDirectories() {
        // Uses the shell control's OS type, not the detected osType; a root working directory
        // gives an empty list.
        var pwd = pwd().orElseThrow();
        if (pwd.isRoot()) {
            return List.of();
        }

        if (shellControl.getOsType() == OsType.WINDOWS) {
            return List.of(
                    pwd,
                    pwd.join("Documents"),
                    pwd.join("Downloads"),
                    pwd.join("Desktop"));
        }

        if (shellControl.getOsType() == OsType.MACOS) {
            return List.of(
                    pwd,
                    pwd.join("Downloads"),
                    pwd.join("Documents"),
                    pwd.join("Desktop"),
                    FilePath.of("/Applications"),
                    FilePath.of("/Library"),
                    FilePath.of("/System"),
                    FilePath.of("/etc"),
                    FilePath.of("/tmp"));
        }

        var list = new ArrayList<>(List.of(
                pwd,
                pwd.join("Downloads"),
                pwd.join("Documents"),
                FilePath.of("/etc"),
                FilePath.of("/tmp"),
                FilePath.of("/var")));
        // Example: for /home/u the parent /home is inserted after Documents, giving /home/u, its
        // Downloads and Documents, /home, /etc, /tmp, /var; a parent that is null or "/" is left
        // out.
        var parent = pwd.getParent();
        if (parent != null && !parent.toString().equals("/")) {
            list.add(3, parent);
        }

        return list;
    }

    @Override
    public void close() {
        // Closing a session that is not running does nothing.
        if (!shellControl.isRunning(true)) {
            return;
        }

        try {
            // Sends "quit" only while stdin is open and waits briefly before closing; any failure
            // is reported as expected and omitted instead of thrown.
            if (!shellControl.getStdin().isClosed()) {
                shellControl.writeLine("quit");
                Thread.sleep(100);
            }

            shellControl.close();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
        }
    }

    /**
     * Checks marker entries under "/" in a fixed order and returns the first match, so a drive
     * entry /C: wins over /Users. A failed listing gives LINUX, and a root with none of the
     * markers gives UNIX.
     */
    private OsType.Any detectOsType() {
        List<FileEntry> rootFiles;
        try {
            rootFiles = listFiles(this, FilePath.of("/")).toList();
        } catch (ProcessOutputException ex) {
            return OsType.LINUX;
        }

        if (rootFiles.stream().anyMatch(fileEntry -> fileEntry.getPath().equals(FilePath.of("/C:")))) {
            return OsType.WINDOWS;
        }

        if (rootFiles.stream().anyMatch(fileEntry -> fileEntry.getPath().equals(FilePath.of("/Users")))) {
            return OsType.MACOS;
        }

        if (rootFiles.stream().anyMatch(fileEntry -> fileEntry.getPath().equals(FilePath.of("/platform")))) {
            return OsType.SOLARIS;
        }

        if (rootFiles.stream().anyMatch(fileEntry -> fileEntry.getPath().equals(FilePath.of("/smit.script")))) {
            return OsType.AIX;
        }

        if (rootFiles.stream().anyMatch(fileEntry -> fileEntry.getPath().equals(FilePath.of("/proc")))) {
            return OsType.LINUX;
        }

        return OsType.UNIX;
    }

    @Override
    public boolean writeInstantIfPossible(FileSystem system, FilePath source, FilePath target) {
        // Only when the other file system exposes a shell that is local does put read straight
        // from the local source path, with no temp file in between.
        var open = system.getShell().map(shellControl -> shellControl.isLocal()).orElse(false);
        if (open) {
            executeCommand("put -f " + quotePath(source.toUnix()) + " " + quotePath(target), false, false);
            return true;
        }

        return false;
    }

    @Override
    public boolean readInstantIfPossible(FilePath source, FileSystem system, FilePath target) {
        // Mirror of writeInstantIfPossible, with get writing straight to the local target path.
        var open = system.getShell().map(shellControl -> shellControl.isLocal()).orElse(false);
        if (open) {
            executeCommand("get -f " + quotePath(source.toUnix()) + " " + quotePath(target), false, false);
            return true;
        }

        return false;
    }

    @Override
    public String getSuffix() {
        return "SFTP";
    }
}
