package io.miraria.ext.proc.hcloud;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.util.GithubReleaseDownloader;
import io.miraria.app.util.Hyperlinks;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.OsType;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;

import lombok.SneakyThrows;
import lombok.Value;

public class HcloudCommandView extends CommandViewBase {

    /**
     * Passed as --config to every built command, and also read, written and deleted as a local
     * path, so it has to map to a local file.
     */
    private final FilePath configFile;

    public HcloudCommandView(ShellControl control, FilePath configFile) {
        super(control);
        this.configFile = configFile;
    }

    /**
     * Per-user config location: .config/hcloud/cli.toml under the home directory on Linux and
     * macOS, hcloud/cli.toml under roaming app data on Windows.
     */
    public static Path getConfigPath() {
        return switch (OsType.ofLocal()) {
            case OsType.Linux ignored -> AppSystemInfo.ofCurrent().getUserHome().resolve(".config", "hcloud", "cli.toml");
            case OsType.MacOs ignored -> AppSystemInfo.ofCurrent().getUserHome().resolve(".config", "hcloud", "cli.toml");
            case OsType.Windows ignored -> AppSystemInfo.ofWindows().getRoamingAppData().resolve("hcloud").resolve("cli.toml");
        };
    }

    public HcloudCommandView startShell() {
        shellControl.start();
        return this;
    }

    /**
     * Only a ProcessOutputException whose output has the CLI's unauthorized text is touched. The
     * event built from it gets an action that deletes the config file, so the next build finds no
     * context and prompts for a token again. The throwable itself is returned unchanged.
     */
    private Throwable handleAuthError(Throwable t) {
        if (t instanceof ProcessOutputException pe && pe.getOutput().contains("unable to authenticate (unauthorized")) {
            var action = new ErrorAction() {
                @Override
                public String getName() {
                    return AppI18n.get("clearHcloudToken");
                }

                @Override
                public String getDescription() {
                    return AppI18n.get("clearHcloudTokenDescription");
                }

                @Override
                @SneakyThrows
                public boolean handle(ErrorEvent event) {
                    Files.deleteIfExists(configFile.asLocalPath());
                    return true;
                }
            };
            var e =
                    ErrorEventFactory.fromThrowable(pe).customAction(action);
            ErrorEventFactory.preconfigure(e);
        }
        return t;
    }

    /**
     * Every hcloud call made through this view, or through a Server, passes through here, so
     * installation and login happen lazily before the first command.
     */
    @SneakyThrows
    protected CommandControl build(Consumer<CommandBuilder> cmd) {
        ensureInstalled();

        if (!Files.exists(configFile.getParent().asLocalPath())) {
            Files.createDirectories(configFile.getParent().asLocalPath());
        }

        // A missing file reads as an empty string, which then counts as not linked.
        var s = Files.exists(configFile.asLocalPath()) ? Files.readString(configFile.asLocalPath()) : "";
        // Loose text check: the file counts as linked once it mentions both a name and a token
        // key. The template written below always has both, so the prompt shows only while the
        // config lacks them.
        var linked = s.contains("name = ") && s.contains("token =");
        if (!linked) {
            OptionsBuilder b = new OptionsBuilder();
            var token = new SimpleObjectProperty<InPlaceSecretValue>();
            var alert = ModalOverlay.of(
                    "hcloudLogin",
                    b.nameAndDescription("hcloudToken")
                            .longDescription(
                                    "https://docs.hetzner.com/cloud/api/getting-started/generating-api-token/")
                            .addSecret(token, false)
                            .buildComp()
                            .prefWidth(550));
            alert.addButton(ModalButton.cancel());
            alert.addButton(ModalButton.ok());
            alert.showAndWait();
            // The property stays null if no secret was put into it. That case is raised as an
            // expected error instead of running a command.
            if (token.get() == null) {
                throw ErrorEventFactory.expected(new IllegalStateException("Login required"));
            }

            // Writes one context named default and makes it the active one.
            var toWrite = """
                          active_context = "default"

                          [[contexts]]
                            name = "default"
                            token = "%s"
                          """.formatted(token.get().getSecretValue());
            Files.writeString(configFile.asLocalPath(), toWrite);
        }

        // Global flags come before whatever the caller adds, which lets Server append --context
        // ahead of its subcommand.
        var c = CommandBuilder.of().add("hcloud").add("--config").addFile(configFile);
        cmd.accept(c);
        // The identity error formatter keeps the CLI's own message text, which handleAuthError
        // then searches.
        return shellControl.command(c).withErrorFormatter(s1 -> s1).withExceptionConverter(this::handleAuthError);
    }

    /**
     * Checks only for the binary's presence in the data bin dir, with .exe on Windows. An existing
     * file is never replaced or version-checked.
     */
    @SneakyThrows
    public void ensureInstalled() {
        var exists = Files.exists(
                AppProperties.get()
                        .getDataBinDir()
                        .resolve("hcloud" + (OsType.ofLocal() == OsType.WINDOWS ? ".exe" : "")));
        if (exists) {
            return;
        }

        // Shown in the app's queue while the download runs; clicking it opens the CLI's project
        // page.
        var entry = new AppLayoutModel.QueueEntry(
                AppI18n.observable("downloadInProgress", "hcloud"), new LabelGraphic.IconGraphic("mdi2d-download"), () -> {
                    Hyperlinks.open("https://github.com/hetznercloud/cli");
                });
        AppLayoutModel.get().getQueueEntries().add(entry);
        try {
            // Only x86_64 maps to amd64; every other architecture string is fetched as arm64.
            var arch = AppProperties.get().getArch().equals("x86_64") ? "amd64" : "arm64";
            if (OsType.ofLocal() == OsType.WINDOWS) {
                var name = "hcloud-windows-" + arch + ".zip";
                // The downloaded zip is opened as a file system so hcloud.exe can be copied
                // straight out of it. The try block closes the archive again.
                try (var fs = FileSystems.newFileSystem(GithubReleaseDownloader.getDownloadTempFile(
                        "hetznercloud/cli", name, s -> s.equals(name)))) {
                    var in = fs.getPath("hcloud.exe");
                    var out = AppProperties.get().getDataBinDir().resolve("hcloud.exe");
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out);
                }
            } else {
                // Any non-Windows OS other than Linux is treated as darwin. For example, Linux on
                // x86_64 fetches hcloud-linux-amd64.tar.gz and extracts its hcloud entry.
                var os =  OsType.ofLocal() == OsType.LINUX ? "linux" : "darwin";
                var name = "hcloud-" + os + "-" + arch + ".tar.gz";
                GithubReleaseDownloader.extractTarEntry(GithubReleaseDownloader.getDownloadTempFile(
                        "hetznercloud/cli", name, s -> s.equals(name)), "hcloud", AppProperties.get().getDataBinDir().resolve("hcloud"));
            }
        } finally {
            // Runs even when the download or extraction throws, so the queue entry never lingers.
            AppLayoutModel.get().getQueueEntries().remove(entry);
        }
    }

    /**
     * Runs the bare hcloud name through the shell, not the data bin path and not through build, so
     * no install or login happens here.
     */
    public boolean isAvailable() {
        return shellControl.command("hcloud --help").withErrorFormatter(s -> s).withExceptionConverter(this::handleAuthError).executeAndCheck();
    }

    public String getVersion() {
        var versionOutput = build(command -> {
            command.add("version");
        }).readStdoutOrThrow();
        // Puts a v before the first digit of the output, so a version part starting with 2 reads
        // v2.
        return versionOutput.replaceFirst("\\d", "v$0");
    }

    /**
     * noheader plus columns=name leaves exactly one context name per output line.
     */
    public List<String> getContexts() {
        var output = build(command -> command.add("context", "list", "-o", "noheader", "-o", "columns=name"))
                .readStdoutOrThrow();
        return output.lines().toList();
    }

    /**
     * Creates the view only; the shared shell is not started here.
     */
    public Server forContext(String context) {
        return new Server(context);
    }

    /**
     * Server commands for one named context. They share the outer view's shell control, config
     * file and build, so installation and login also apply to them.
     */
    public final class Server extends CommandView {

        private final String contextName;

        public Server(String contextName) {
            this.contextName = contextName;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> cmd) {
            return HcloudCommandView.this.build(command -> {
                command.add("--context").addQuoted(contextName).add("server");
                cmd.accept(command);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            return HcloudCommandView.this.getShellControl();
        }

        public Server startShell() {
            HcloudCommandView.this.shellControl.start();
            return this;
        }

        /**
         * Columns are requested in the same order as ServerEntry's fields, and each row is split
         * on runs of whitespace.
         */
        public List<ServerEntry> listServers() {
            var output = build(command -> {
                        command.add("list", "-o", "noheader", "-o", "columns=id,name,status,ipv4,ipv6,datacenter");
                    })
                    .readStdoutOrThrow();
            return output.lines()
                    .map(s -> {
                        var split = s.strip().split("\\s+");
                        if (split.length != 6) {
                            return null;
                        }

                        // The listed IPv6 value is a network prefix, turn it into the first host address
                        var ipv6 = split[4].replaceFirst("/\\d+$", "1");
                        // For example, a listed 2001:db8::/64 becomes 2001:db8::1 by this point.
                        return new ServerEntry(split[0], split[1], split[2], split[3], ipv6, split[5]);
                    })
                    .toList();
        }

        /**
         * Runs a full listing for each lookup and matches the id exactly. The result is empty when
         * no row has that id.
         */
        public Optional<ServerEntry> findServer(String id) {
            return listServers().stream().filter(serverEntry -> serverEntry.id.equals(id)).findFirst();
        }

        /**
         * The id is quoted as one argument. Only execute is called, so no output is read here.
         */
        public void powerOnServer(String id) {
            build(command -> {
                        command.add("poweron").addQuoted(id);
                    })
                    .execute();
        }

        public void shutdownServer(String id) {
            build(command -> {
                        command.add("shutdown").addQuoted(id);
                    })
                    .execute();
        }

        /**
         * Builds a three-line shell script instead of going through build. The install and login
         * steps don't run, and the bare hcloud name has to resolve in the shell.
         */
        public CommandControl serverMetrics(String id) {
            // The same config file and context as the other server commands.
            var hcloud = "hcloud --config \"" + configFile + "\" --context \"" + contextName + "\"";
            var command = """
                    %1$s server metrics --type cpu "%2$s"
                    %1$s server metrics --type disk "%2$s"
                    %1$s server metrics --type network "%2$s"
                    """.formatted(hcloud, id);
            return HcloudCommandView.this.shellControl.command(command);
        }

        @Value
        public static class ServerEntry {
            String id;
            String name;
            String state;
            String ipv4;
            String ipv6;
            String datacenter;
        }

        /**
         * Starting a Server starts the outer view's shared shell and returns this Server.
         */
        @Override
        public CommandView start() {
            return startShell();
        }
    }

    /**
     * Starts the shell control and returns this view for chaining.
     */
    @Override
    public CommandView start() {
        return startShell();
    }
}
