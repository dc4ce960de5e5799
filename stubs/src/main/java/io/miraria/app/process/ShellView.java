// Stand-in for the host application's ShellView: file and environment queries run through a shell's commands.
package io.miraria.app.process;

import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

public class ShellView {

    protected final ShellControl shellControl;
    private final Map<String, Optional<FilePath>> programCache = new HashMap<>();
    private String user;
    private Boolean root;

    public ShellView(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    protected ShellDialect getDialect() {
        return shellControl.getShellDialect();
    }

    @SneakyThrows
    public byte[] readRawFile(FilePath path) {
        try (var in = getDialect().getFileReadCommand(shellControl, path.toString()).startExternalStdout()) {
            return in.readAllBytes();
        }
    }

    /** Writes the next SIZE bytes of the stream into the file, through the dialect's stream write command. */
    @SneakyThrows
    public void writeStreamFile(FilePath path, java.io.InputStream in, long size) {
        try (var out = getDialect().createStreamFileWriteCommand(shellControl, path.toString(), size).startExternalStdin()) {
            new io.miraria.app.util.FixedSizeInputStream(in, size).transferTo(out);
        }
    }

    public String readTextFile(FilePath path) {
        return new String(readRawFile(path), getDialect().getTextCharset().getCharset());
    }

    public boolean fileExists(FilePath path) {
        return getDialect().createFileExistsCommand(shellControl, path.toString()).executeAndCheck();
    }

    public void cd(String directory) {
        shellControl.command(getDialect().getCdCommand(directory)).execute();
    }

    public String getEnvironmentVariable(String name) {
        return shellControl
                .command(getDialect().getPrintEnvironmentVariableCommand(name))
                .readStdoutIfPossible()
                .orElse("");
    }

    public synchronized String user() {
        if (user == null) {
            user = getDialect().printUsernameCommand(shellControl).readStdoutOrThrow();
        }
        return user;
    }

    public FilePath userHome() {
        return FilePath.of(getEnvironmentVariable(shellControl.getOsType() == OsType.WINDOWS ? "USERPROFILE" : "HOME"));
    }

    public synchronized boolean isRoot() {
        if (root == null) {
            root = shellControl.getOsType() != OsType.WINDOWS
                    && shellControl.command("id -u").readStdoutIfPossible().map(s -> s.strip().equals("0")).orElse(false);
        }
        return root;
    }

    /** The path of an executable on the PATH, as the dialect's which command finds it. */
    public Optional<FilePath> findProgram(String name) {
        return shellControl
                .command(getDialect().getWhichCommand(name))
                .readStdoutIfPossible()
                .flatMap(out -> out.lines().map(String::strip).filter(l -> !l.isEmpty()).findFirst())
                .map(FilePath::of);
    }

    public boolean isInPath(String executable, boolean cached) {
        if (!cached) {
            return findProgram(executable).isPresent();
        }
        synchronized (programCache) {
            return programCache.computeIfAbsent(executable, this::findProgram).isPresent();
        }
    }

    public void cd(FilePath directory) {
        cd(directory.toString());
    }

    public boolean directoryExists(FilePath path) {
        return getDialect().directoryExists(shellControl, path.toString()).executeAndCheck();
    }

    /** Writes the text into the directory under a name made from its content (same text, same file); returns the file. */
    public FilePath writeTextFileDeterministic(FilePath directory, String content) {
        var hash = Integer.toHexString(content.hashCode()).replace('-', 'n');
        var file = directory.join("miraria-" + hash + ".txt");
        var mkdir = shellControl.getOsType() == io.miraria.core.OsType.WINDOWS
                ? CommandBuilder.of().add("mkdir").addFile(directory)
                : CommandBuilder.of().add("mkdir", "-p").addFile(directory);
        if (!directoryExists(directory)) {
            shellControl.command(mkdir).execute();
        }
        getDialect().createScriptTextFileWriteCommand(shellControl, content, file.toString()).execute();
        return file;
    }
}
