package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.vm.VmSshStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * The desktop editors that open a connection in their remote-SSH mode. Opening writes the
 * connection's "*_miraria" Host block into ~/.ssh/config (SshConfigWriter) and starts the editor's
 * command line as {@code <cli> --remote ssh-remote+<host> [path]}.
 */
public enum SshProviders {
    VS_CODE("vsCode", "code", "Microsoft VS Code"),
    VS_CODE_INSIDERS("vsCodeInsiders", "code-insiders", "Microsoft VS Code Insiders"),
    VS_CODIUM("vsCodium", "codium", "VSCodium"),
    CURSOR("cursor", "cursor", "cursor"),
    WINDSURF("windsurf", "windsurf", "Windsurf"),
    KIRO("kiro", "kiro", "Kiro"),
    TRAE("trae", "trae", "Trae"),
    ANTIGRAVITY("antigravity", "antigravity", "Antigravity");

    @Getter
    private final String nameKey;

    private final String executable;
    // Install folder below %LOCALAPPDATA%\Programs for per-user Windows installs
    private final String windowsInstallDir;

    /**
     * Volatile, as init and getLocation may run on different threads; a race only repeats the
     * search.
     */
    private volatile Path location;

    SshProviders(String nameKey, String executable, String windowsInstallDir) {
        this.nameKey = nameKey;
        this.executable = executable;
        this.windowsInstallDir = windowsInstallDir;
    }

    /** Locates the editor's command line; it is looked up again later if it is not found now. */
    public void init() {
        location = lookup().orElse(null);
    }

    public Optional<Path> getLocation() {
        // A miss is not cached, so an editor installed after startup is found on a later call.
        if (location == null) {
            location = lookup().orElse(null);
        }
        return Optional.ofNullable(location);
    }

    private Optional<Path> lookup() {
        var windows = OsType.ofLocal() == OsType.WINDOWS;
        // On Windows the .cmd launcher is tried before the .exe in each directory.
        var names = windows ? List.of(executable + ".cmd", executable + ".exe") : List.of(executable);
        var dirs = new ArrayList<String>();
        var path = System.getenv("PATH");
        if (path != null) {
            // PATH order is kept, so the first match wins as it would in a shell.
            dirs.addAll(List.of(path.split(File.pathSeparator)));
        }
        var localAppData = System.getenv("LOCALAPPDATA");
        if (windows && localAppData != null) {
            // The per-user install's bin folder is searched only after every PATH entry.
            dirs.add(Path.of(localAppData, "Programs", windowsInstallDir, "bin").toString());
        }
        for (var dir : dirs) {
            // Empty entries, such as from a trailing separator, are skipped instead of resolving
            // to the working directory.
            if (dir.isBlank()) {
                continue;
            }
            for (var name : names) {
                var p = Path.of(dir, name);
                if (Files.isRegularFile(p) && Files.isExecutable(p)) {
                    return Optional.of(p);
                }
            }
        }
        return Optional.empty();
    }

    /** The ssh connection kinds that have a Host block, when the editor is installed. */
    public boolean isApplicable(DataStore store) {
        // Exactly the kinds that hostAlias can turn into a Host alias; any other store would fail
        // in open.
        var supported = store instanceof SshStore
                || store instanceof SshConnectionStore
                || store instanceof SshConfigHostStore
                || store instanceof CloudHostSshStore<?, ?>
                || store instanceof VmSshStore<?>;
        return supported && getLocation().isPresent();
    }

    /** Opens the remote file or directory; a null file opens the remote system without a folder. */
    @SneakyThrows
    public void open(DataStore store, FilePath file) {
        var cli = getLocation()
                .orElseThrow(() -> ErrorEventFactory.expected(new IllegalStateException(
                        "The " + executable + " command line was not found in PATH")));
        // The Host block is written before the editor starts, so the alias already resolves when
        // it connects.
        var host = hostAlias(store);
        var command = CommandBuilder.of()
                .addFile(cli.toString())
                .add("--remote")
                .addQuoted("ssh-remote+" + host);
        // Without a file the editor opens the remote system with no folder.
        if (file != null) {
            command.addQuoted(file.toString());
        }
        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            sc.command(command).execute();
        }
    }

    private static String hostAlias(DataStore store) {
        // Hosts of an ssh config file keep their own alias; the user's config already has them
        if (store instanceof SshConfigHostStore s) {
            return s.getHostEntry().getName();
        }

        Optional<SshConfig.HostEntry> entry =
                switch (store) {
                    case SshStore s -> SshConfigWriter.entryFor(s);
                    case SshConnectionStore s -> SshConfigWriter.connectionEntry(s);
                    case CloudHostSshStore<?, ?> s -> SshConfigWriter.cloudEntry(s);
                    case VmSshStore<?> s -> SshConfigWriter.vmSshEntry(s);
                    default -> Optional.empty();
                };
        var e = entry.orElseThrow(() -> ErrorEventFactory.expected(new IllegalStateException(
                "No ssh config entry can be written for this connection")));
        // Written on every open, before the alias is handed to the editor.
        SshConfigWriter.writeSshConfig(e);
        return e.getName();
    }
}
